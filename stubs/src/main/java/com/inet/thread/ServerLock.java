// Stand-in for the platform's lock that is released with close, written from the program's calls; not the maker's code.
package com.inet.thread;

/**
 * A held lock. Closing it releases the lock.
 */
public interface ServerLock extends AutoCloseable {

    /**
     * Releases the lock.
     */
    @Override
    void close();
}
