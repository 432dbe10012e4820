// Stand-in for the platform's suggested search value, written from the program's calls; not the maker's code.
package com.inet.remote.gui.shared.model;

import com.inet.search.SuggestedValue;

/**
 * A value that a search field suggests to the user, as the browser applications get it.
 */
public class SuggestedEntry {

    private final String key;
    private final String displayName;
    private final String tag;
    private final String type;

    /**
     * @param value the suggested value of the search engine
     */
    public SuggestedEntry( SuggestedValue value ) {
        this.key = value.getKey();
        this.displayName = value.getDisplayName();
        this.tag = value.getTag();
        this.type = value.getType() == null ? null : value.getType().name();
    }

    /**
     * @return the value to search for
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the text to show
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return the kind of suggestion, or null
     */
    public String getType() {
        return type;
    }
}
