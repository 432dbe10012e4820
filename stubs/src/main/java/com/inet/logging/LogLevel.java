// Stand-in for the platform's log levels, written from the program's calls; not the maker's code.
package com.inet.logging;

/**
 * Log levels. A logger writes a message if the message's value is not above the logger's level.
 */
public enum LogLevel {
    /** Messages that are always written. */
    STATUS( 0 ),
    /** Errors. */
    ERROR( 1 ),
    /** Warnings. */
    WARN( 2 ),
    /** Information. */
    INFO( 3 ),
    /** Debug output. */
    DEBUG( 4 ),
    /** Detailed debug output. */
    TRACE( 5 );

    private final int value;

    LogLevel( int value ) {
        this.value = value;
    }

    /**
     * @return the numeric value of the level
     */
    public int getValue() {
        return value;
    }

    /**
     * @param value a numeric value
     * @return the level with the value, or the nearest one
     */
    public static LogLevel valueOf( int value ) {
        for( LogLevel level : values() ) {
            if( level.value >= value ) {
                return level;
            }
        }
        return TRACE;
    }
}
