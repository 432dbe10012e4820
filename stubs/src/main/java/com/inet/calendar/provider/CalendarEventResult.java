// Stand-in for the platform's calendar events result, written from the program's calls; not the maker's code.
package com.inet.calendar.provider;

import java.util.List;

import com.inet.calendar.CalendarEvent;

/**
 * The events that a provider gives for a time range.
 */
public class CalendarEventResult {

    private final List<CalendarEvent> events;
    private final boolean truncated;

    /**
     * @param events the events
     * @param truncated whether there are more events than given
     */
    public CalendarEventResult( List<CalendarEvent> events, boolean truncated ) {
        this.events = events;
        this.truncated = truncated;
    }

    /**
     * @return the events
     */
    public List<CalendarEvent> getEvents() {
        return events;
    }
}
