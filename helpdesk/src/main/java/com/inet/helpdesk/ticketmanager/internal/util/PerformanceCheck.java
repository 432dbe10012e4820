package com.inet.helpdesk.ticketmanager.internal.util;

import java.util.LinkedHashMap;
import java.util.Map;

import com.inet.helpdesk.core.HDLogger;

/**
 * Measures the time of an operation and of its phases, and logs them if the operation took too long.
 */
public class PerformanceCheck
{
    /** The measurement of the current thread's reading of tickets */
    public static final ThreadLocal<PerformanceCheck> GETTICKETS = ThreadLocal.withInitial( PerformanceCheck::new );

    private final long              start  = System.currentTimeMillis();

    private long                    phaseStart;

    private final Map<String, Long> phases = new LinkedHashMap<>();

    /**
     * Starts a measurement
     */
    public PerformanceCheck()
    {
        phaseStart = start;
    }

    /**
     * Starts a phase
     */
    public void beginPhase()
    {
        phaseStart = System.currentTimeMillis();
    }

    /**
     * Ends a phase; its time is added to the time of the phases of the same name. The next phase starts now.
     * @param name the name of the phase
     */
    public void finishPhase( String name )
    {
        long now = System.currentTimeMillis();
        phases.merge( name, Long.valueOf( now - phaseStart ), Long::sum );
        phaseStart = now;
    }

    /**
     * Logs the time of the operation and of its phases if it took longer than the limit.
     * @param millis the limit in milliseconds
     * @param operation the name of the operation
     */
    public void printIfTookLongerThan( long millis, String operation )
    {
        long duration = System.currentTimeMillis() - start;
        if( duration > millis )
        {
            HDLogger.warn( operation + " took " + duration + " ms " + phases );
        }
    }
}
