// Stand-in for the platform's search result holder, written from the program's calls; not the maker's code.
package com.inet.search.index;

import java.util.LinkedHashMap;
import java.util.Map;

import com.inet.search.command.SearchCondition;

/**
 * Collects the hits of a condition with their scores.
 * @param <ID> the type of the ids
 */
public class SearchResultHolder<ID> {

    private final Map<ID, Double> hits = new LinkedHashMap<>();

    private final int priority;

    /**
     * Creates a holder.
     * @param priority the weight of a hit
     */
    public SearchResultHolder( int priority ) {
        this.priority = priority;
    }

    /**
     * Adds a hit.
     * @param id the id
     * @param exact true if the token matched exactly, false for a partial match
     * @param tag the tag key
     * @param token the token that matched
     * @param condition the condition
     */
    public void add( ID id, boolean exact, String tag, String token, SearchCondition condition ) {
        hits.merge( id, (double)(exact ? 2 * Math.max( priority, 1 ) : Math.max( priority, 1 )), Double::sum );
    }

    /**
     * @return the hits with their scores
     */
    public Map<ID, Double> getHits() {
        return hits;
    }
}
