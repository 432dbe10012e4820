// Stand-in for the platform's search tag of the active state of accounts, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.user.search;

/**
 * The values of the search tag "active" of accounts.
 */
public class SearchTagActive {

    private SearchTagActive() {
    }

    /**
     * @param active the state
     * @return its value in the search index
     */
    public static int valueAsInt( boolean active ) {
        return active ? 1 : 0;
    }

    /**
     * @param active the state
     * @return its value in the search index as text
     */
    public static String valueAsString( boolean active ) {
        return String.valueOf( valueAsInt( active ) );
    }
}
