// Stand-in for the platform's additional detail of a user or group, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.ui.details;

/**
 * A line of additional information shown with a user or a group.
 */
public class UserOrGroupAdditionalDetail {

    private final String text;

    private final String link;

    /**
     * @param text the text to show
     */
    public UserOrGroupAdditionalDetail( String text ) {
        this( text, null );
    }

    /**
     * @param text the text to show
     * @param link the address that the text links to, or null
     */
    public UserOrGroupAdditionalDetail( String text, String link ) {
        this.text = text;
        this.link = link;
    }

    /**
     * @return the text to show
     */
    public String getText() {
        return text;
    }
}
