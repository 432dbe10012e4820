package com.inet.helpdesk.core.model.general;

import com.inet.annotations.JsonData;

import javax.annotation.concurrent.Immutable;

/**
 * Model for a date that could be absolute or relative.
 *
 *
 */
@JsonData
@Immutable
public class RelativeOrAbsoluteDate
{

    private boolean absolute;

    private long dateValue;

    /**
     * Leaves absolute false and the value 0, which is a relative offset of zero.
     */
    protected RelativeOrAbsoluteDate()
    {
        super();
    }

    protected RelativeOrAbsoluteDate( boolean absolute, long dateValue )
    {
        this.absolute = absolute;
        this.dateValue = dateValue;
    }

    /**
     * Create an absolute RelativeOrAbsoluteDate.
     *
     * @param date the date
     * @return the object
     */
    public static RelativeOrAbsoluteDate createAbsolute( long date )
    {
        return new RelativeOrAbsoluteDate( true, date );
    }

    /**
     * Create an relative RelativeOrAbsoluteDate.
     *
     * @param durationMS the duration in milliseconds. The date can be negative
     * @return the object
     */
    public static RelativeOrAbsoluteDate createRelative( long durationMS )
    {
        return new RelativeOrAbsoluteDate( false, durationMS );
    }

    /**
     * @return true it this is a absolute date
     */
    public boolean isAbsolute()
    {
        return absolute;
    }

    /**
     * @return true it this is a rlative date
     */
    public boolean isRelative()
    {
        return !absolute;
    }

    /**
     * The value is in milliseconds since 1970 or the number of milliseconds relative add/subtract a border.
     *
     * @return the value
     */
    public long getValue()
    {
        return dateValue;
    }

    /**
     * Convert this to a absolute date.
     *
     * @return the possible absolute date
     */
    public long toAbsoluteDate()
    {
        // A relative value is resolved against the current time, so two calls can return different
        // results.
        return toAbsoluteDate( System.currentTimeMillis() );
    }

    /**
     * Convert this to a absolute date.
     *
     * @param anchorDate the date used as offset
     * @return the date
     */
    public long toAbsoluteDate( long anchorDate )
    {
        if( absolute )
        {
            return dateValue;
        }
        // Example: a relative value of -86,400,000 with an anchor of 1,000,000,000,000 gives
        // 999,913,600,000, one day earlier.
        return anchorDate + dateValue;
    }

    @Override
    public String toString()
    {
        return "RelativeOrAbsoluteDate [absolute=" + absolute + ", dateValue=" + dateValue + "]";
    }
}
