// Stand-in for the platform's suggested values filter, written from the program's calls; not the maker's code.
package com.inet.search;

import java.util.Collection;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.search.command.TokenMatcher;

/**
 * Limits the suggestions of a search engine. The defaults allow everything.
 * @param <ID> the type of the entries' ids
 */
public class SuggestedValuesFilter<ID> {

    /**
     * @return the tags whose values may be proposed, or null for all
     */
    @Nullable
    public Collection<SearchTag> getSearchTags() {
        return null;
    }

    /**
     * @return the token matchers that may be proposed, or null for all
     */
    @Nullable
    public Collection<TokenMatcher<ID>> getTokenMatchers() {
        return null;
    }

    /**
     * @return the condition an entry must meet so that its values are proposed
     */
    @Nonnull
    public Predicate<ID> getCondition() {
        return id -> true;
    }

    /**
     * @return the most values to propose
     */
    public int getMaxValues() {
        return 100;
    }
}
