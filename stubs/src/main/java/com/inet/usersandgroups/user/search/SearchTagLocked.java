// Stand-in for the platform's search tag of the lock state of accounts, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.user.search;

/**
 * The values of the search tag "locked" of accounts.
 */
public class SearchTagLocked {

    private SearchTagLocked() {
    }

    /**
     * @param locked the state
     * @return its value in the search index
     */
    public static int valueAsInt( boolean locked ) {
        return locked ? 1 : 0;
    }
}
