// Stand-in for the platform's locks and semaphores, written from the program's calls; not the maker's code.
package com.inet.thread;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;

/**
 * Named semaphores and the locks on them. Semaphores with the same name share one reentrant lock while any of them
 * is open.
 */
public class ThreadUtils {

    private static final Map<String, Shared> SHARED = new HashMap<>();

    private static class Shared {

        private final ReentrantLock lock = new ReentrantLock();

        private int                 users;
    }

    /**
     * A named semaphore. Close it when it is no longer needed.
     */
    public static class Semaphore implements AutoCloseable {

        private final String name;

        private final Shared shared;

        private boolean      closed;

        private Semaphore( String name, Shared shared ) {
            this.name = name;
            this.shared = shared;
        }

        /**
         * @return the name
         */
        public String getName() {
            return name;
        }

        @Override
        public void close() {
            synchronized( SHARED ) {
                if( closed ) {
                    return;
                }
                closed = true;
                if( --shared.users == 0 && !shared.lock.isLocked() ) {
                    SHARED.remove( name );
                }
            }
        }
    }

    /**
     * @param name the name of the semaphore
     * @return an open semaphore with the name
     */
    public static Semaphore getSemaphore( String name ) {
        synchronized( SHARED ) {
            Shared shared = SHARED.computeIfAbsent( name, k -> new Shared() );
            shared.users++;
            return new Semaphore( name, shared );
        }
    }

    /**
     * Waits for the lock of a semaphore.
     * @param semaphore the semaphore
     * @return the held lock
     */
    public static ServerLock getLock( Semaphore semaphore ) {
        ReentrantLock lock = semaphore.shared.lock;
        lock.lock();
        return lock::unlock;
    }

    /**
     * Takes the lock of a semaphore if it is free.
     * @param semaphore the semaphore
     * @return the held lock, or null if another thread holds it
     */
    @Nullable
    public static ServerLock tryLock( Semaphore semaphore ) {
        ReentrantLock lock = semaphore.shared.lock;
        return lock.tryLock() ? lock::unlock : null;
    }

    /**
     * Waits for the locks of several semaphores, always in the order of their names so that two callers can't block
     * each other.
     * @param semaphores the semaphores
     * @return the held locks, released together
     */
    public static ServerLock getMultipleLocks( Collection<Semaphore> semaphores ) {
        List<Semaphore> sorted = new ArrayList<>( semaphores );
        sorted.sort( ( a, b ) -> a.name.compareTo( b.name ) );
        List<ServerLock> locks = new ArrayList<>();
        for( Semaphore semaphore : sorted ) {
            locks.add( getLock( semaphore ) );
        }
        return () -> {
            for( int i = locks.size() - 1; i >= 0; i-- ) {
                locks.get( i ).close();
            }
        };
    }

    /**
     * @param semaphore the semaphore
     * @return true if the current thread holds its lock
     */
    public static boolean hasLock( Semaphore semaphore ) {
        return semaphore.shared.lock.isHeldByCurrentThread();
    }

    /**
     * Interrupts a thread that did not end by itself.
     * @param thread the thread
     */
    public static void stopThread( Thread thread ) {
        if( thread.isAlive() ) {
            thread.interrupt();
        }
    }
}
