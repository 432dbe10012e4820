// Stand-in for the platform's search id, written from the program's calls; not the maker's code.
package com.inet.search.command;

import java.util.Objects;

/**
 * Names a search so that it can be cancelled; a newer search with an equal id cancels the older one.
 */
public class SearchID {

    private final Object key;

    /**
     * Creates an id.
     * @param key what names the search
     */
    public SearchID( Object key ) {
        this.key = key;
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof SearchID && Objects.equals( key, ((SearchID)obj).key );
    }

    @Override
    public int hashCode() {
        return Objects.hashCode( key );
    }

    @Override
    public String toString() {
        return String.valueOf( key );
    }
}
