// Stand-in for the platform's event log, written from the program's calls; not the maker's code.
package com.inet.logging;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import com.inet.http.JsonAccess;
import com.inet.persistence.Persistence;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * A named log of events such as changes of tickets or templates. Each event is written as a line to the logger
 * "EventLog" and kept in the file {@code eventlog/<name>.log} of the data folder, one JSON array a line: the time in
 * milliseconds, the event, the name of the responsible user, the message, the JSON data, the ID of the responsible user,
 * then the values of the event. The statistics show these lines.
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
        StringJoiner line = new StringJoiner( ",", "[", "]\n" );
        List<Object> values = new ArrayList<>( Arrays.asList( System.currentTimeMillis(), event, responsible == null ? null : responsible.getDisplayName(),
                                                              message, jsonData, responsible == null ? null : responsible.getID() ) );
        if( data != null ) {
            values.addAll( Arrays.asList( data ) );
        }
        values.forEach( value -> line.add( JsonAccess.quote( value == null ? "" : value.toString() ) ) );
        synchronized( LOGS ) {
            try {
                Files.createDirectories( file().getParent() );
                Files.writeString( file(), line.toString(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND );
            } catch( IOException e ) {
                LOGGER.error( e );
            }
        }
    }

    /** @return the file of the log's lines */
    private Path file() {
        return Persistence.getDataFolder().resolve( "eventlog" ).resolve( name + ".log" );
    }

    /**
     * @return the lines of the log, oldest first, each with the values described at the class
     */
    public List<String[]> getLines() {
        List<String[]> lines = new ArrayList<>();
        synchronized( LOGS ) {
            try {
                if( Files.isRegularFile( file() ) ) {
                    for( String line : Files.readAllLines( file(), StandardCharsets.UTF_8 ) ) {
                        lines.add( (String[])JsonAccess.fromJson( line, String[].class ) );
                    }
                }
            } catch( IOException e ) {
                throw new UncheckedIOException( e );
            }
        }
        return lines;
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
