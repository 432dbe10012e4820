// Stand-in for the platform's condition token matcher, written from the program's calls; not the maker's code.
package com.inet.search.command;

import javax.annotation.Nonnull;

/**
 * A token matcher that turns "name:value" into a search expression.
 * @param <ID> the type of the ids of the engine
 */
public interface ConditionTokenMatcher<ID> extends TokenMatcher<ID> {

    /**
     * Creates the expression for a value.
     * @param value the value as typed
     * @param operator the comparison that was typed
     * @param quote true if the value was quoted
     * @param useGenericLocale true if the search uses keys rather than display names
     * @return the expression
     */
    @Nonnull
    SearchExpression createSearchExpression( @Nonnull String value, @Nonnull SearchCondition.SearchTermOperator operator, boolean quote,
                                             boolean useGenericLocale );
}
