// Stand-in for the platform's id of the current log context, written from the program's calls; not the maker's code.
package com.inet.logging;

/**
 * Id of the current thread's log context.
 */
public class LogID {

    private static final ThreadLocal<String> ID = new InheritableThreadLocal<>();

    /**
     * @return the id of the current thread, or its name if none is set
     */
    public static String getID() {
        String id = ID.get();
        return id != null ? id : Thread.currentThread().getName();
    }

    /**
     * @param id the id of the current thread
     */
    public static void setID( String id ) {
        ID.set( id );
    }
}
