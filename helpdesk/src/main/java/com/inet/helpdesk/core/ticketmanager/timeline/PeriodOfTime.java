package com.inet.helpdesk.core.ticketmanager.timeline;

import java.util.Date;

/**
 * A period between two points of time. Attendance times of a resource use it with offsets from the start of
 * a week, which {@link #getWithOffset(long, boolean)} turns into points of time.
 */
public class PeriodOfTime
{
    private final Date start;

    private final Date end;

    /**
     * @param start the start
     * @param end the end
     */
    public PeriodOfTime( Date start, Date end )
    {
        this.start = start;
        this.end = end;
    }

    /**
     * @param start the start in milliseconds
     * @param end the end in milliseconds
     */
    public PeriodOfTime( long start, long end )
    {
        this( new Date( start ), new Date( end ) );
    }

    /** @return the length in milliseconds */
    public long getPeriodLength()
    {
        return end.getTime() - start.getTime();
    }

    /**
     * @param pointOfTime a point of time
     * @return whether it lies in the period, start and end included
     */
    public boolean isInPeriod( Date pointOfTime )
    {
        long time = pointOfTime.getTime();
        return time >= start.getTime() && time <= end.getTime();
    }

    /**
     * @param pointOfTime a point of time
     * @return whether it lies before the start of the period
     */
    public boolean isBeforePeriod( Date pointOfTime )
    {
        return pointOfTime.getTime() < start.getTime();
    }

    /**
     * @param pointOfTime a point of time
     * @return whether it lies after the end of the period
     */
    public boolean isAfterPeriod( Date pointOfTime )
    {
        return pointOfTime.getTime() > end.getTime();
    }

    /**
     * @param pointOfTime a point of time
     * @return the milliseconds from it to the end of the period
     */
    public long gapToEnd( Date pointOfTime )
    {
        return end.getTime() - pointOfTime.getTime();
    }

    /**
     * @param pointOfTime a point of time
     * @return the milliseconds from the start of the period to it
     */
    public long gapToStart( Date pointOfTime )
    {
        return pointOfTime.getTime() - start.getTime();
    }

    /**
     * @param offset the milliseconds to add
     * @param fromStart whether to add them to the start, else to the end
     * @return the start or end moved by the offset
     */
    public Date getWithOffset( long offset, boolean fromStart )
    {
        return new Date( (fromStart ? start : end).getTime() + offset );
    }

    /**
     * @param other another period
     * @return the order by start, then by end
     */
    public int compare( PeriodOfTime other )
    {
        int result = start.compareTo( other.start );
        return result != 0 ? result : end.compareTo( other.end );
    }

    @Override
    public String toString()
    {
        return "PeriodOfTime[" + start + " - " + end + "]";
    }
}
