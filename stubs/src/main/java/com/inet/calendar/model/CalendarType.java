// Stand-in for the platform's calendar type, written from the program's calls; not the maker's code.
package com.inet.calendar.model;

/**
 * Where the events of a calendar come from.
 */
public enum CalendarType {
    /** Kept by the calendar itself. */
    LOCAL,
    /** Read from an URL. */
    EXTERNAL,
    /** Given by a provider of a plugin. */
    API
}
