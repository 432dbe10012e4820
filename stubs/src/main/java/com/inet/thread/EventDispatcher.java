// Stand-in for the platform's dispatcher of events to listeners, written from the program's calls; not the maker's code.
package com.inet.thread;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import com.inet.id.GUID;
import com.inet.logging.LogManager;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Dispatches events to registered listeners. By default the events run one after the other, in their order, in a
 * thread of their own.
 * @param <L> the type of the listeners
 */
public class EventDispatcher<L> {

    private final List<L>  listeners = new CopyOnWriteArrayList<>();

    private final boolean  synchronous;

    private final Executor executor;

    /**
     * Creates a dispatcher that runs the events in order in a thread of its own.
     */
    public EventDispatcher() {
        this( false, true );
    }

    /**
     * Creates a dispatcher.
     * @param synchronous true to run the events in the calling thread
     * @param daemon whether the dispatching thread is a daemon
     */
    public EventDispatcher( boolean synchronous, boolean daemon ) {
        this( synchronous, daemon, null );
    }

    /**
     * Creates a dispatcher.
     * @param synchronous true to run the events in the calling thread
     * @param daemon whether the dispatching thread is a daemon, if no executor is given
     * @param executor the executor that runs the events, or null for one thread of its own
     */
    public EventDispatcher( boolean synchronous, boolean daemon, Executor executor ) {
        this.synchronous = synchronous;
        if( executor == null && !synchronous ) {
            executor = Executors.newSingleThreadExecutor( r -> {
                Thread thread = new Thread( r, "EventDispatcher" );
                thread.setDaemon( daemon );
                return thread;
            } );
        }
        this.executor = executor;
    }

    /**
     * @param listener the listener to add
     */
    public void registerListener( L listener ) {
        listeners.add( listener );
    }

    /**
     * @param listener the listener to remove
     */
    public void unregisterListener( L listener ) {
        listeners.remove( listener );
    }

    /**
     * Runs an event for each listener.
     * @param event the event, called with each listener
     */
    public void dispatchEvent( Consumer<L> event ) {
        List<L> current = List.copyOf( listeners );
        dispatchEvent( () -> {
            for( L listener : current ) {
                try {
                    event.accept( listener );
                } catch( Throwable th ) {
                    LogManager.getApplicationLogger().error( th );
                }
            }
        } );
    }

    /**
     * Runs a task in the order of the events, in the scope of the user whose action dispatched it.
     * @param task the task
     */
    public void dispatchEvent( Runnable task ) {
        GUID user = synchronous ? null : currentUser();
        Runnable safe = () -> {
            try( UserAccountScope scope = user == null ? null : UserAccountScope.create( user ) ) {
                task.run();
            } catch( Throwable th ) {
                LogManager.getApplicationLogger().error( th );
            }
        };
        if( synchronous ) {
            safe.run();
        } else {
            executor.execute( safe );
        }
    }

    /**
     * @return the user of this thread, null if there is none or no user manager yet
     */
    private static GUID currentUser() {
        try {
            return UserManager.getInstance().getCurrentUserAccountID();
        } catch( IllegalStateException e ) {
            return null;
        }
    }
}
