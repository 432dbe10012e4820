package com.inet.helpdesk.plugins.quickticket.api;

import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.plugins.quickticket.QuickTicketServerPlugin;

import java.util.concurrent.TimeUnit;

/**
 * This class provides mechanisms to work with {@link ProcessingTime} in quick tickets.
 */
public class QuickTicketProcessingTime
{

    /**
     * Creates a new relative {@link ProcessingTime} object with the given effort.
     * <p>
     * A relative processing time is marked with the start time equal to zero.
     *
     * @param effortInMin must be non-negative
     * @return the created processing time
     * @throws QuickTicketException if effort time is negative
     */
    public static ProcessingTime createRelativeProcessingTime( int effortInMin )
    {
        // Zero is allowed and gives a relative time with no effort.
        if ( effortInMin < 0 )
        {
            throw QuickTicketException.forIAE( QuickTicketServerPlugin.MSG.getMsg( "quickticketmanager.errormessage.effort.negative" ) );
        }
        // A start of 0 marks the time as relative. For example, 30 minutes becomes an effort of
        // 1,800,000 ms.
        return ProcessingTime.of( 0L, TimeUnit.MINUTES.toMillis( effortInMin ) );
    }


    /**
     * Shows the processing time is relative or not.
     * <p>
     * A relative processing time is marked with the start time equal to zero.
     *
     * @param processingTime Must not be null.
     * @return true if the start time equal 0.
     * @throws QuickTicketException if processingTime is null
     */
    public static boolean isRelativeProcessingTime( ProcessingTime processingTime )
    {
        if ( processingTime == null )
        {
            throw QuickTicketException.forIAE( QuickTicketServerPlugin.MSG.getMsg( "quickticketmanager.errormessage.processingtime.null" ) );
        }
        // Any processing time whose start is exactly 0 counts as relative, however it was created.
        return processingTime.getStart() == 0;
    }

    /**
     * Transforms a relative processing time to a non-relative one with the same effort.
     * A non-relative processing time is returned unchanged.
     *
     * @param processingTime Must not be null.
     * @return non-relative processing time
     */
    public static ProcessingTime toNonRelativeProcessingTime( ProcessingTime processingTime )
    {
        // The null check happens inside isRelativeProcessingTime, so a null argument yields a
        // QuickTicketException.
        if ( isRelativeProcessingTime( processingTime ) )
        {
            int effortInMin = Long.valueOf( processingTime.getEffortInMin() ).intValue();
            return ProcessingTime.ofEffort( effortInMin );
        }
        return processingTime;
    }

}
