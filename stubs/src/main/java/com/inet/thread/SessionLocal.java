// Stand-in for the platform's value local to a session, written from the program's calls; not the maker's code.
package com.inet.thread;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * A value that is local to the session of the current thread, or to the thread if it belongs to no session.
 * @param <T> the type of the value
 */
public class SessionLocal<T> {

    private static final ThreadLocal<RunnableSession>        CURRENT = new InheritableThreadLocal<>();

    private static final ThreadLocal<Object>                 OWN     = ThreadLocal.withInitial( Object::new );

    private final Map<Object, T>                             values  = new WeakHashMap<>();

    /**
     * Lets the current thread belong to a session.
     * @param session the session, or null for none
     */
    public static void setSession( RunnableSession session ) {
        CURRENT.set( session );
    }

    /**
     * @return the session of the current thread, or null
     */
    public static RunnableSession getSession() {
        return CURRENT.get();
    }

    /**
     * Ends the current thread's membership in its session.
     */
    public static void allRemoveThreadFromSession() {
        CURRENT.remove();
        OWN.remove();
    }

    private static Object key() {
        RunnableSession session = CURRENT.get();
        return session != null ? session : OWN.get();
    }

    /**
     * @return the value of the current session, or null
     */
    public T get() {
        synchronized( values ) {
            return values.get( key() );
        }
    }

    /**
     * @param value the value of the current session
     */
    public void set( T value ) {
        synchronized( values ) {
            values.put( key(), value );
        }
    }

    /**
     * Removes the value of the current session.
     */
    public void remove() {
        synchronized( values ) {
            values.remove( key() );
        }
    }
}
