// Stand-in for the platform's calendar event, written from the program's calls; not the maker's code.
package com.inet.calendar;

import java.util.ArrayList;
import java.util.List;

import com.inet.id.GUID;

/**
 * An event of a calendar; made with the {@link Builder}.
 */
public class CalendarEvent {

    /** How a reminder reaches the user. */
    public enum ReminderType {
        DISPLAY, EMAIL
    }

    /**
     * A reminder some time before the start of an event.
     */
    public static class Reminder {

        private final ReminderType type;
        private final long beforeMillis;
        private final String message;

        /**
         * @param type how the reminder reaches the user
         * @param beforeMillis how long before the start
         * @param message the text, null for the summary of the event
         */
        public Reminder( ReminderType type, long beforeMillis, String message ) {
            this.type = type;
            this.beforeMillis = beforeMillis;
            this.message = message;
        }

        /**
         * @return how the reminder reaches the user
         */
        public ReminderType getType() {
            return type;
        }

        /**
         * @return the text or null
         */
        public String getMessage() {
            return message;
        }
    }

    /**
     * Builds an event.
     */
    public static class Builder {

        private final CalendarEvent event = new CalendarEvent();

        /**
         * @param id the id
         * @return this
         */
        public Builder id( GUID id ) {
            event.id = id;
            return this;
        }

        /**
         * @param uid the iCalendar uid
         * @return this
         */
        public Builder uid( String uid ) {
            event.uid = uid;
            return this;
        }

        /**
         * @param summary the title
         * @return this
         */
        public Builder summary( String summary ) {
            event.summary = summary;
            return this;
        }

        /**
         * @param description the text
         * @return this
         */
        public Builder description( String description ) {
            event.description = description;
            return this;
        }

        /**
         * @param start the start in milliseconds
         * @return this
         */
        public Builder start( long start ) {
            event.start = start;
            return this;
        }

        /**
         * @param end the end in milliseconds
         * @return this
         */
        public Builder end( long end ) {
            event.end = end;
            return this;
        }

        /**
         * @param reminders the reminders
         * @return this
         */
        public Builder reminders( List<Reminder> reminders ) {
            event.reminders = new ArrayList<>( reminders );
            return this;
        }

        /**
         * @param url the URL that the event opens
         * @return this
         */
        public Builder url( String url ) {
            event.url = url;
            return this;
        }

        /**
         * @param immutable whether the user can't change the event
         * @return this
         */
        public Builder immutable( boolean immutable ) {
            event.immutable = immutable;
            return this;
        }

        /**
         * @param apiSource the provider type that made the event
         * @return this
         */
        public Builder apiSource( String apiSource ) {
            event.apiSource = apiSource;
            return this;
        }

        /**
         * @param apiEventId the id of the event in its provider
         * @return this
         */
        public Builder apiEventId( String apiEventId ) {
            event.apiEventId = apiEventId;
            return this;
        }

        /**
         * @param iconKey the key of the icon that the provider gives
         * @return this
         */
        public Builder iconKey( String iconKey ) {
            event.iconKey = iconKey;
            return this;
        }

        /**
         * @param color the color, null for the color of the calendar
         * @return this
         */
        public Builder color( String color ) {
            event.color = color;
            return this;
        }

        /**
         * @return the event
         */
        public CalendarEvent build() {
            return event;
        }
    }

    private GUID id;
    private String uid;
    private String summary;
    private String description;
    private long start;
    private long end;
    private List<Reminder> reminders = new ArrayList<>();
    private String url;
    private boolean immutable;
    private String apiSource;
    private String apiEventId;
    private String iconKey;
    private String color;

    /**
     * @return the id
     */
    public GUID getId() {
        return id;
    }

    /**
     * @return the iCalendar uid
     */
    public String getUid() {
        return uid;
    }

    /**
     * @return the title
     */
    public String getSummary() {
        return summary;
    }

    /**
     * @return the text
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return the URL that the event opens
     */
    public String getUrl() {
        return url;
    }

    /**
     * @return the id of the event in its provider
     */
    public String getApiEventId() {
        return apiEventId;
    }
}
