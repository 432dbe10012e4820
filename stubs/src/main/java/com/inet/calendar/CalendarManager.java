// Stand-in for the platform's calendar manager, written from the program's calls; not the maker's code.
package com.inet.calendar;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import com.inet.id.GUID;

/**
 * Tells the listeners (the open calendar views) about events that a provider created, changed or deleted.
 */
public class CalendarManager {

    /**
     * Gets the changes of events.
     */
    public interface CalendarChangeListener {

        /**
         * @param calendarId the calendar
         * @param event the event
         * @param type "created", "updated" or "deleted"
         * @param visibilityCheck tells, in the scope of a user, whether the user may see the event
         */
        void eventChanged( GUID calendarId, CalendarEvent event, String type, Supplier<Boolean> visibilityCheck );
    }

    private static final CalendarManager INSTANCE = new CalendarManager();

    private final List<CalendarChangeListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * @return the manager
     */
    public static CalendarManager getInstance() {
        return INSTANCE;
    }

    /**
     * @param listener gets the changes
     */
    public void addListener( CalendarChangeListener listener ) {
        listeners.add( listener );
    }

    /**
     * @param listener no longer gets the changes
     */
    public void removeListener( CalendarChangeListener listener ) {
        listeners.remove( listener );
    }

    private void fire( GUID calendarId, CalendarEvent event, String type, Supplier<Boolean> visibilityCheck ) {
        for( CalendarChangeListener listener : listeners ) {
            listener.eventChanged( calendarId, event, type, visibilityCheck );
        }
    }

    /**
     * @param calendarId the calendar
     * @param event the new event
     * @param visibilityCheck tells whether the current user may see it
     */
    public void fireEventCreated( GUID calendarId, CalendarEvent event, Supplier<Boolean> visibilityCheck ) {
        fire( calendarId, event, "created", visibilityCheck );
    }

    /**
     * @param calendarId the calendar
     * @param event the changed event
     * @param visibilityCheck tells whether the current user may see it
     */
    public void fireEventUpdated( GUID calendarId, CalendarEvent event, Supplier<Boolean> visibilityCheck ) {
        fire( calendarId, event, "updated", visibilityCheck );
    }

    /**
     * @param calendarId the calendar
     * @param event the deleted event
     * @param visibilityCheck tells whether the current user may see it
     */
    public void fireEventDeleted( GUID calendarId, CalendarEvent event, Supplier<Boolean> visibilityCheck ) {
        fire( calendarId, event, "deleted", visibilityCheck );
    }
}
