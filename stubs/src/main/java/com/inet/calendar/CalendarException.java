// Stand-in for the platform's calendar error, written from the program's calls; not the maker's code.
package com.inet.calendar;

/**
 * A calendar can't be read or changed.
 */
public class CalendarException extends Exception {

    /**
     * @param message the problem
     */
    public CalendarException( String message ) {
        super( message );
    }

    /**
     * @param message the problem
     * @param cause the cause
     */
    public CalendarException( String message, Throwable cause ) {
        super( message, cause );
    }
}
