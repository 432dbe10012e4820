package com.inet.shared.utils;

import java.util.ArrayDeque;
import java.util.concurrent.TimeUnit;

/**
 * Counts events within a sliding time window, e.g. how often something happened in the last 60 seconds.
 */
public class FrequencyCounter {

    private final long             windowMillis;

    private final ArrayDeque<Long> times = new ArrayDeque<>();

    /**
     * @param duration the length of the window
     * @param unit the unit of the duration
     */
    public FrequencyCounter( long duration, TimeUnit unit ) {
        this.windowMillis = unit.toMillis( duration );
    }

    /**
     * Counts one event now.
     */
    public synchronized void increment() {
        long now = System.currentTimeMillis();
        expire( now );
        times.addLast( Long.valueOf( now ) );
    }

    /**
     * @return the count of events within the window that ends now
     */
    public synchronized int getCount() {
        expire( System.currentTimeMillis() );
        return times.size();
    }

    private void expire( long now ) {
        while( !times.isEmpty() && times.peekFirst().longValue() <= now - windowMillis ) {
            times.removeFirst();
        }
    }
}
