// Stand-in for the platform's calendar provider, written from the program's calls; not the maker's code.
package com.inet.calendar.provider;

import java.net.URL;
import java.time.Instant;
import java.util.List;

import com.inet.calendar.CalendarEvent;
import com.inet.calendar.CalendarException;
import com.inet.calendar.model.CalendarMeta;
import com.inet.calendar.model.ExternalSourceConfig;
import com.inet.id.GUID;
import com.inet.notification.Notification;
import com.inet.search.command.SearchCommand;

/**
 * Gives calendars and their events from a plugin; registered as extension.
 */
public interface CalendarProvider {

    /**
     * Sends the notification of a reminder to a user.
     */
    interface NotificationSender {

        /**
         * @param userId the user
         * @param calendarId the calendar
         * @param notification the notification
         */
        void sendNotification( GUID userId, GUID calendarId, Notification notification );
    }

    /**
     * @return the type of the provider
     */
    String getProviderType();

    /**
     * @return the display name
     */
    String getDisplayName();

    /**
     * @param userId a user
     * @return the calendars that the provider gives the user
     */
    List<CalendarMeta> getContributedCalendars( GUID userId );

    /**
     * @param config the source of a calendar of this provider
     * @throws CalendarException if it can't be used
     */
    void init( ExternalSourceConfig config ) throws CalendarException;

    /**
     * @param calendarId a calendar that is no longer used
     */
    void close( GUID calendarId );

    /**
     * @param calendarId the calendar
     * @param from the start of the range
     * @param to the end of the range
     * @return the events in the range
     * @throws CalendarException if they can't be read
     */
    CalendarEventResult getEvents( GUID calendarId, Instant from, Instant to ) throws CalendarException;

    /**
     * @param calendarId the calendar
     * @return all events
     * @throws CalendarException if they can't be read
     */
    List<CalendarEvent> listAllEvents( GUID calendarId ) throws CalendarException;

    /**
     * @param calendarId the calendar
     * @param command the search
     * @param maxResults the most events
     * @return what was found
     */
    ProviderSearchResult search( GUID calendarId, SearchCommand command, int maxResults );

    /**
     * @param calendarId the calendar
     * @param eventId the event
     * @param iconKey the key of the icon
     * @return the icon or null
     * @throws CalendarException if it can't be read
     */
    URL getEventIcon( GUID calendarId, GUID eventId, String iconKey ) throws CalendarException;

    /**
     * Sends the reminder of an event to the users who get it.
     * @param calendarId the calendar
     * @param event the event
     * @param notification the notification of the reminder
     * @param sender sends it to a user
     */
    void sendEventReminder( GUID calendarId, CalendarEvent event, Notification notification, NotificationSender sender );

    /**
     * @param calendarId the calendar
     * @param event the new event
     * @throws CalendarException if the calendar can't be changed
     */
    default void createEvent( GUID calendarId, CalendarEvent event ) throws CalendarException {
        throw new CalendarException( "The calendar is read only." );
    }

    /**
     * @param calendarId the calendar
     * @param eventId the event
     * @param changes the changes
     * @throws CalendarException if the calendar can't be changed
     */
    default void updateEvent( GUID calendarId, GUID eventId, CalendarEvent changes ) throws CalendarException {
        throw new CalendarException( "The calendar is read only." );
    }

    /**
     * @param calendarId the calendar
     * @param eventId the event
     * @throws CalendarException if the calendar can't be changed
     */
    default void deleteEvent( GUID calendarId, GUID eventId ) throws CalendarException {
        throw new CalendarException( "The calendar is read only." );
    }
}
