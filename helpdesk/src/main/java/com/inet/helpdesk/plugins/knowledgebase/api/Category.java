package com.inet.helpdesk.plugins.knowledgebase.api;

import com.inet.annotations.JsonData;

/**
 * Bean to hold all information about an article category.
 */
@JsonData
public class Category {

    private int id;
    private String key;
    private String displayName;
    private int level;
    private int articleCount;

    /**
     * This is reachable only by reflection. It leaves the ints at 0 and the strings at null.
     */
    private Category() {
        // only for JSON mapper
    }

    /**
     * Create a new category object.
     *
     * @param id the id of the category
     * @param key the key to search over this category
     * @param displayName the display name of this category
     */
    public Category( int id, String key, String displayName ) {
        // The short form makes a root category (level 0) with an article count of 0.
        this(id, key, 0, displayName, 0);
    }

    /**
     * Create a new category object with all properties.
     *
     * @param id the id of the category
     * @param key the key to search over this category
     * @param level the depth of this category where level 0 is a root category
     * @param displayName the display name of this category
     * @param articleCount the count of articles asigned to this category
     */
    public Category( int id, String key, int level, String displayName, int articleCount ) {
        // The level and the article count have no getters, so they are only visible through the
        // serialized form.
        this.id = id;
        this.key = key;
        this.level = level;
        this.displayName = displayName;
        this.articleCount = articleCount;
    }

    /**
     * @return int the id of the category
     */
    public int getId() {
        return id;
    }

    /**
     * @return String the key to search over this category, is unique.
     */
    public String getKey() {
        return key;
    }

    /**
     * @return String the display name of this category
     */
    public String getDisplayName() {
        return displayName;
    }
}
