// Stand-in for the platform's prefiltered search expression, written from the program's calls; not the maker's code.
package com.inet.search.command;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * Restricts a search to the entries with the given IDs. A subclass may work out the IDs when they are asked for.
 */
public class PrefilteredSearchExpression implements SearchExpression {

    private final Collection<?> ids;

    /**
     * @param ids the IDs of the entries that may be found; null for none
     */
    public PrefilteredSearchExpression( Collection<?> ids ) {
        this.ids = ids == null ? Collections.emptySet() : Collections.unmodifiableSet( new HashSet<>( ids ) );
    }

    /**
     * @param ids the IDs of the entries that may be found
     * @return the expression
     */
    public static PrefilteredSearchExpression ofFixedIDs( Collection<?> ids ) {
        return new PrefilteredSearchExpression( ids );
    }

    /**
     * @return the IDs of the entries that may be found
     */
    public Collection<?> getIDs() {
        return ids;
    }

    /**
     * @return true if no entry may be found
     */
    public boolean isEmpty() {
        return getIDs().isEmpty();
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
