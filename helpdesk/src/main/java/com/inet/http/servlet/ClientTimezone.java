package com.inet.http.servlet;

import java.util.TimeZone;

/**
 * Holds the time zone of the client that the current thread serves; dates for that client are formatted in it.
 */
public class ClientTimezone {

    private static final ThreadLocal<TimeZone> TIMEZONE = new ThreadLocal<>();

    private ClientTimezone() {
    }

    /**
     * @return the client's time zone, or the server's default if none is set for this thread
     */
    public static TimeZone getTimeZone() {
        TimeZone zone = TIMEZONE.get();
        return zone != null ? zone : TimeZone.getDefault();
    }

    /**
     * @param timeZone the client's time zone for this thread; null resets to the server's default
     */
    public static void setTimeZone( TimeZone timeZone ) {
        if( timeZone == null ) {
            TIMEZONE.remove();
        } else {
            TIMEZONE.set( timeZone );
        }
    }
}
