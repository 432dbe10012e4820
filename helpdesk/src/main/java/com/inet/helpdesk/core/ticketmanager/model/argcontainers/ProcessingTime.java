package com.inet.helpdesk.core.ticketmanager.model.argcontainers;

import java.sql.Timestamp;
import java.util.concurrent.TimeUnit;

/**
 * The processing time of a step: its start and end time in milliseconds. The effort is the time between them.
 */
public class ProcessingTime
{
    private long start;

    private long end;

    /**
     * For the JSON deserialization
     */
    ProcessingTime()
    {
    }

    private ProcessingTime( long start, long end )
    {
        this.start = start;
        this.end = end;
    }

    /**
     * @param start the start time in milliseconds
     * @param end the end time in milliseconds
     * @return the processing time
     */
    public static ProcessingTime of( long start, long end )
    {
        return new ProcessingTime( start, end );
    }

    /**
     * @param start the start time
     * @param end the end time
     * @return the processing time
     */
    public static ProcessingTime of( java.util.Date start, java.util.Date end )
    {
        return new ProcessingTime( start.getTime(), end.getTime() );
    }

    /**
     * A processing time without effort: start and end are the same.
     * @param time the time in milliseconds
     * @return the processing time
     */
    public static ProcessingTime of( long time )
    {
        return new ProcessingTime( time, time );
    }

    /**
     * A processing time with the given effort that ends now.
     * @param effortInMin the effort in minutes
     * @return the processing time
     */
    public static ProcessingTime ofEffort( long effortInMin )
    {
        return ofEffortWithEndTime( effortInMin, System.currentTimeMillis() );
    }

    /**
     * A processing time with the given effort that ends at the given time.
     * @param effortInMin the effort in minutes
     * @param endTime the end time in milliseconds
     * @return the processing time
     */
    public static ProcessingTime ofEffortWithEndTime( long effortInMin, long endTime )
    {
        return new ProcessingTime( endTime - TimeUnit.MINUTES.toMillis( effortInMin ), endTime );
    }

    /** @return the start time in milliseconds */
    public long getStart()
    {
        return start;
    }

    /** @return the end time in milliseconds */
    public long getEnd()
    {
        return end;
    }

    /** @return the start time */
    public Timestamp getStartTimestamp()
    {
        return new Timestamp( start );
    }

    /** @return the end time */
    public Timestamp getEndTimestamp()
    {
        return new Timestamp( end );
    }

    /** @return the effort in whole minutes */
    public long getEffortInMin()
    {
        return TimeUnit.MILLISECONDS.toMinutes( end - start );
    }

    @Override
    public int hashCode()
    {
        return Long.hashCode( start ) * 31 + Long.hashCode( end );
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( !(obj instanceof ProcessingTime) )
        {
            return false;
        }
        ProcessingTime other = (ProcessingTime)obj;
        return start == other.start && end == other.end;
    }

    @Override
    public String toString()
    {
        return "ProcessingTime[" + start + " - " + end + "]";
    }
}
