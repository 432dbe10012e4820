// Stand-in for the platform's logger, written from the program's calls; not the maker's code.
package com.inet.logging;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A named logger. It writes to the stream of the {@link LogManager}.
 */
public class Logger {

    private final String      name;

    private volatile LogLevel level = LogLevel.INFO;

    /**
     * Creates a logger.
     * @param name the name
     */
    Logger( String name ) {
        this.name = name;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param level the highest level that is written
     */
    public void setLevel( LogLevel level ) {
        this.level = level;
    }

    /**
     * @return the value of the highest level that is written
     */
    public int getLogLevel() {
        return level.getValue();
    }

    /**
     * @param value the value of the highest level that is written
     */
    public void setLogLevel( int value ) {
        this.level = LogLevel.valueOf( value );
    }

    /**
     * @param msgLevel a level
     * @return true if messages of the level are written
     */
    public boolean isEnabled( LogLevel msgLevel ) {
        LogManager.followConfiguration();
        return msgLevel.getValue() <= level.getValue();
    }

    /** @return true if errors are written */
    public boolean isError() {
        return isEnabled( LogLevel.ERROR );
    }

    /** @return true if warnings are written */
    public boolean isWarning() {
        return isEnabled( LogLevel.WARN );
    }

    /** @return true if information is written */
    public boolean isInfo() {
        return isEnabled( LogLevel.INFO );
    }

    /** @return true if debug output is written */
    public boolean isDebug() {
        return isEnabled( LogLevel.DEBUG );
    }

    /** @param msg a message or a Throwable */
    public void fatal( Object msg ) {
        log( LogLevel.STATUS, "FATAL", null, msg );
    }

    /** @param msg a message or a Throwable */
    public void status( Object msg ) {
        log( LogLevel.STATUS, "STATUS", null, msg );
    }

    /**
     * @param prefix a prefix of the message
     * @param msg a message or a Throwable
     */
    public void status( String prefix, Object msg ) {
        log( LogLevel.STATUS, "STATUS", prefix, msg );
    }

    /** @param msg a message or a Throwable */
    public void error( Object msg ) {
        log( LogLevel.ERROR, "ERROR", null, msg );
    }

    /**
     * @param prefix a prefix of the message
     * @param msg a message or a Throwable
     */
    public void error( String prefix, Object msg ) {
        log( LogLevel.ERROR, "ERROR", prefix, msg );
    }

    /** @param msg a message or a Throwable */
    public void warn( Object msg ) {
        log( LogLevel.WARN, "WARN", null, msg );
    }

    /**
     * @param prefix a prefix of the message
     * @param msg a message or a Throwable
     */
    public void warn( String prefix, Object msg ) {
        log( LogLevel.WARN, "WARN", prefix, msg );
    }

    /** @param msg a message or a Throwable */
    public void info( Object msg ) {
        log( LogLevel.INFO, "INFO", null, msg );
    }

    /**
     * @param prefix a prefix of the message
     * @param msg a message or a Throwable
     */
    public void info( String prefix, Object msg ) {
        log( LogLevel.INFO, "INFO", prefix, msg );
    }

    /** @param msg a message or a Throwable */
    public void debug( Object msg ) {
        log( LogLevel.DEBUG, "DEBUG", null, msg );
    }

    /**
     * @param prefix a prefix of the message
     * @param msg a message or a Throwable
     */
    public void debug( String prefix, Object msg ) {
        log( LogLevel.DEBUG, "DEBUG", prefix, msg );
    }

    private void log( LogLevel msgLevel, String label, String msgPrefix, Object msg ) {
        if( !isEnabled( msgLevel ) ) {
            return;
        }
        PrintStream out = LogManager.getLogStream();
        String prefix = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ).format( new Date() ) + " [" + label + "] [" + name + "] "
                        + ( msgPrefix == null ? "" : msgPrefix + " " );
        synchronized( out ) {
            if( msg instanceof Throwable ) {
                out.print( prefix );
                ( (Throwable)msg ).printStackTrace( out );
            } else {
                out.println( prefix + msg );
            }
            out.flush();
        }
    }
}
