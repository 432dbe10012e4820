// Stand-in for the platform's thread factory that names its threads, written from the program's calls; not the maker's code.
package com.inet.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates daemon threads named with a prefix and a running number.
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String        prefix;

    private final AtomicInteger count = new AtomicInteger();

    /**
     * @param prefix the prefix of the thread names
     */
    public NamedThreadFactory( String prefix ) {
        this.prefix = prefix;
    }

    @Override
    public Thread newThread( Runnable r ) {
        Thread thread = new Thread( r, prefix + count.incrementAndGet() );
        thread.setDaemon( true );
        return thread;
    }
}
