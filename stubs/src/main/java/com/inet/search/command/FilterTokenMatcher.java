// Stand-in for the platform's filter token matcher, written from the program's calls; not the maker's code.
package com.inet.search.command;

import java.util.function.Predicate;

import javax.annotation.Nonnull;

/**
 * A token matcher that turns "name:value" into a filter of the ids.
 * @param <ID> the type of the ids of the engine
 */
public interface FilterTokenMatcher<ID> extends TokenMatcher<ID> {

    /**
     * Creates the filter for a value.
     * @param value the value as typed
     * @return the filter
     */
    @Nonnull
    Predicate<ID> createSearchFilter( String value );
}
