package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;

/**
 * Formats date and time values (milliseconds) in the locale and time zone of the current client.
 */
public class DateTimeUtils
{
    private DateTimeUtils()
    {
    }

    /**
     * @param millis the time in milliseconds, can be null
     * @return the date and time in the medium format of the client, "" for null
     */
    public static String dateTimeToLongFormat( Long millis )
    {
        return format( millis, DateFormat.MEDIUM );
    }

    /**
     * @param millis the time in milliseconds, can be null
     * @return the date and time in the short format of the client, "" for null
     */
    public static String dateTimeToShortFormat( Long millis )
    {
        return format( millis, DateFormat.SHORT );
    }

    private static String format( Long millis, int style )
    {
        if( millis == null )
        {
            return "";
        }
        Locale locale = ClientLocale.getThreadLocale();
        DateFormat format = DateFormat.getDateTimeInstance( style, style, locale == null ? Locale.getDefault() : locale );
        TimeZone timeZone = ClientTimezone.getTimeZone();
        if( timeZone != null )
        {
            format.setTimeZone( timeZone );
        }
        return format.format( new Date( millis.longValue() ) );
    }
}
