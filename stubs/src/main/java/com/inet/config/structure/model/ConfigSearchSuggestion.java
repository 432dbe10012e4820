// Stand-in for the platform's configuration UI model (a search hit), written from the program's calls; not the maker's code.
package com.inet.config.structure.model;

/**
 * A hit of the search in the configuration pages.
 */
public class ConfigSearchSuggestion {

    private final String  title;

    private final String  link;

    private final String  description;

    private final int     priority;

    private final boolean isPage;

    /**
     * @param title the title
     * @param link the link to the page
     * @param description the description
     * @param priority the priority
     */
    public ConfigSearchSuggestion( String title, String link, String description, int priority ) {
        this( title, link, description, priority, false );
    }

    /**
     * @param title the title
     * @param link the link to the page
     * @param description the description
     * @param priority the priority
     * @param isPage whether the hit is a page itself
     */
    public ConfigSearchSuggestion( String title, String link, String description, int priority, boolean isPage ) {
        this.title = title;
        this.link = link;
        this.description = description;
        this.priority = priority;
        this.isPage = isPage;
    }

    /** @return the description */
    public String getDescription() {
        return description;
    }

    /** @return the priority */
    public int getPriority() {
        return priority;
    }
}
