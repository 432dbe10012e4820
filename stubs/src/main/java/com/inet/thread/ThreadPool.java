// Stand-in for the platform's thread pool, written from the program's calls; not the maker's code.
package com.inet.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.inet.logging.LogManager;

/**
 * Runs work in threads that belong to a session.
 */
public class ThreadPool {

    /** The shared pool. */
    public static final ThreadPool DEFAULT = new ThreadPool();

    private final ExecutorService  executor = Executors.newCachedThreadPool( new NamedThreadFactory( "ThreadPool-" ) );

    /**
     * Starts work in a thread of the pool that belongs to the session.
     * @param task the work
     * @param session the session
     */
    public void startMainThread( Runnable task, RunnableSession session ) {
        executor.execute( () -> {
            SessionLocal.setSession( session );
            try {
                task.run();
            } catch( Throwable th ) {
                LogManager.getApplicationLogger().error( th );
            } finally {
                SessionLocal.allRemoveThreadFromSession();
            }
        } );
    }
}
