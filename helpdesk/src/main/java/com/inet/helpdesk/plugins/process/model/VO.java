package com.inet.helpdesk.plugins.process.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the parts of a process model (tasks, links, actions, resources): each can make a copy of itself.
 */
public abstract class VO implements Copyable<VO> {

    /**
     * Compares two values that may be null.
     * @param a the first value
     * @param b the second value
     * @return true if both are null or equal
     */
    protected static boolean isEqual( Object a, Object b ) {
        return a == null ? b == null : a.equals( b );
    }

    /**
     * Copies a list and each of its elements.
     * @param <T> the type of the elements
     * @param list the list, may be null
     * @return the copy, or null if the list is null
     */
    @SuppressWarnings( "unchecked" )
    public static <T extends VO> List<T> copy( List<T> list ) {
        if( list == null ) {
            return null;
        }
        List<T> copy = new ArrayList<>( list.size() );
        for( T vo : list ) {
            copy.add( vo == null ? null : (T)vo.copy() );
        }
        return copy;
    }
}
