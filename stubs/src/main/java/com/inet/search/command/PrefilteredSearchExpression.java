// Stand-in for the platform's prefiltered search expression, written from the program's calls; not the maker's code.
package com.inet.search.command;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Matches a fixed set of ids.
 */
public class PrefilteredSearchExpression implements SearchExpression {

    private final Set<Object> ids;

    /**
     * Creates the expression.
     * @param ids the ids; null matches nothing
     */
    public PrefilteredSearchExpression( Collection<?> ids ) {
        this.ids = ids == null ? Collections.emptySet() : Collections.unmodifiableSet( new HashSet<>( ids ) );
    }

    /**
     * Creates the expression.
     * @param ids the ids
     * @return the expression
     */
    public static PrefilteredSearchExpression ofFixedIDs( Collection<?> ids ) {
        return new PrefilteredSearchExpression( ids );
    }

    /**
     * @return the ids
     */
    public Set<Object> getIds() {
        return ids;
    }

    @Override
    public Type getType() {
        return Type.Prefiltered;
    }

    @Override
    public String toString() {
        return "";
    }
}
