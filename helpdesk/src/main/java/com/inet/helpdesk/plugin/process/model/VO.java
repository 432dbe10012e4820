package com.inet.helpdesk.plugin.process.model;

/**
 * Base of the parts of a process of the desktop client (tasks, links, actions, resources): each can make a copy of
 * itself.
 */
public abstract class VO implements Copyable<VO> {

    /**
     * @param a a value, may be null
     * @param b another value, may be null
     * @return true if both are null or equal
     */
    protected static boolean isEqual( Object a, Object b ) {
        return a == null ? b == null : a.equals( b );
    }
}
