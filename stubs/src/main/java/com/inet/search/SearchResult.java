// Stand-in for the platform's search result, written from the program's calls; not the maker's code.
package com.inet.search;

import java.util.List;

/**
 * The hits of a search, best first.
 * @param <ID> the type of the ids
 */
public class SearchResult<ID> {

    private final List<SearchResultEntry<ID>> entries;

    private final boolean partial;

    /**
     * Creates a result.
     * @param entries the hits
     * @param partial true if the result limit cut off further hits
     */
    public SearchResult( List<SearchResultEntry<ID>> entries, boolean partial ) {
        this.entries = entries;
        this.partial = partial;
    }

    /**
     * @return the hits
     */
    public List<SearchResultEntry<ID>> getEntries() {
        return entries;
    }

    /**
     * @return true if the result limit cut off further hits
     */
    public boolean isPartialResult() {
        return partial;
    }
}
