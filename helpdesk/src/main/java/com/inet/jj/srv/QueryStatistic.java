package com.inet.jj.srv;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Container for query statistics as used for {@link QueryTracker#getStatistics()}.
 * <p>
 * An instance of this class is never {@code null}; {@code null} is used as placeholder for no statistics. 
 */
public class QueryStatistic
{
    /**
     * Invocations since the server was started.
     */
    private final AtomicInteger invocations = new AtomicInteger();
    
    /**
     * Total duration in milliseconds of all invocations since the server was started.
     */
    private AtomicLong totalTime = new AtomicLong();
    
    /**
     * Longest duration in milliseconds of all invocations since the server was started.
     */
    private final AtomicInteger maxTime = new AtomicInteger();

    /**
     * Method used by query tracker to add invocation for this query.
     * @param duration the duration to add
     */
    void addInvocation( int duration )
    {
        // The three counters are updated separately, so a reader may see invocations and totalTime
        // from slightly different moments.
        invocations.incrementAndGet();
        // long, so a sum of many int durations does not overflow.
        totalTime.addAndGet( duration );
        // let max time point to largest number
        int intermediate;
        int newMaxTime;
        do
        {
            // Retries until the maximum did not change between read and set. Example: with max 40,
            // a duration of 70 stores 70, while a duration of 25 rewrites 40.
            intermediate = maxTime.get();
            newMaxTime = Math.max( intermediate, duration );
        }
        while( !maxTime.compareAndSet( intermediate, newMaxTime ) );
    }

    /**
     * Gets the number of invocations since the server was started.
     *
     * @return number of invocations
     */
    public int getInvocations()
    {
        return invocations.get();
    }

    /**
     * Returns the total duration in milliseconds of all invocations since the server was started.
     *
     * @return total time spent in statements in milliseconds
     */
    public long getTotalTime()
    {
        return totalTime.get();
    }

    /**
     * Returns the longest duration in milliseconds of all invocations since the server was started.
     *
     * @return longest duration in milliseconds
     */
    public int getMaxTime()
    {
        return maxTime.get();
    }

}
