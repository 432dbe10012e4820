// Stand-in for the platform's event log, written from the program's calls; not the maker's code.
package com.inet.logging;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import com.inet.usersandgroups.api.user.UserAccount;

/**
 * A named log of events such as changes of tickets or templates. Each event is written as a line to the logger
 * "EventLog".
 * @param <T> the type of the events
 */
public class EventLog<T> {

    private static final Map<String, EventLog<?>> LOGS   = new ConcurrentHashMap<>();

    private static final Logger                   LOGGER = LogManager.getLogger( "EventLog" );

    private final String                          name;

    private EventLog( String name ) {
        this.name = name;
    }

    /**
     * @param <T> the type of the events
     * @param name the name of the log
     * @return the log with the name
     */
    @SuppressWarnings( "unchecked" )
    public static <T> EventLog<T> register( String name ) {
        return (EventLog<T>)LOGS.computeIfAbsent( name, EventLog::new );
    }

    /**
     * @return the name of the log
     */
    public String getName() {
        return name;
    }

    /**
     * Writes an event.
     * @param event the event
     * @param responsible who caused it, or null
     * @param message the message
     * @param jsonData more data as JSON, or null
     * @param data the values of the event
     */
    public void log( T event, @Nullable UserAccount responsible, String message, @Nullable String jsonData, Object... data ) {
        LOGGER.info( name + " | " + event + " | " + ( responsible == null ? "" : responsible ) + " | " + message
                        + ( jsonData == null ? "" : " | " + jsonData ) + " | " + Arrays.toString( data ) );
    }

    /**
     * Writes an event that no one in particular caused.
     * @param event the event
     * @param message the message
     * @param jsonData more data as JSON, or null
     * @param data the values of the event
     */
    public void log( T event, String message, @Nullable String jsonData, Object... data ) {
        log( event, (UserAccount)null, message, jsonData, data );
    }
}
