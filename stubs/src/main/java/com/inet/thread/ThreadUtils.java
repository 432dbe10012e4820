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
 * Semaphores for keys and the locks on them. Semaphores with equal keys (a name or any object with equals and
 * hashCode) share one reentrant lock while any of them is open.
 */
public class ThreadUtils {

    private static final Map<Object, Shared> SHARED = new HashMap<>();

    private static class Shared {

        private final ReentrantLock lock = new ReentrantLock();

        private int                 users;
    }

    /**
     * A semaphore for a key. Close it when it is no longer needed.
     */
    public static class Semaphore implements AutoCloseable {

        private final Object key;

        private final Shared shared;

        private boolean      closed;

        private Semaphore( Object key, Shared shared ) {
            this.key = key;
            this.shared = shared;
        }

        /**
         * @return the key as text
         */
        public String getName() {
            return String.valueOf( key );
        }

        @Override
        public void close() {
            synchronized( SHARED ) {
                if( closed ) {
                    return;
                }
                closed = true;
                if( --shared.users == 0 && !shared.lock.isLocked() ) {
                    SHARED.remove( key );
                }
            }
        }
    }

    /**
     * @param key the key of the semaphore: a name or an object with equals and hashCode
     * @return an open semaphore for the key
     */
    public static Semaphore getSemaphore( Object key ) {
        synchronized( SHARED ) {
            Shared shared = SHARED.computeIfAbsent( key, k -> new Shared() );
            shared.users++;
            return new Semaphore( key, shared );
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
     * Waits for the lock of a key; closing the lock releases it.
     * @param key the key: a name or an object with equals and hashCode
     * @return the held lock
     */
    public static ServerLock getLock( Object key ) {
        Semaphore semaphore = getSemaphore( key );
        ServerLock lock = getLock( semaphore );
        return () -> {
            lock.close();
            semaphore.close();
        };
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
     * Waits for the locks of several semaphores, always in the order of their keys' texts so that two callers can't block
     * each other.
     * @param semaphores the semaphores
     * @return the held locks, released together
     */
    public static ServerLock getMultipleLocks( Collection<Semaphore> semaphores ) {
        List<Semaphore> sorted = new ArrayList<>( semaphores );
        sorted.sort( ( a, b ) -> a.getName().compareTo( b.getName() ) );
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
