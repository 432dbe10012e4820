// Stand-in for the platform's time restriction of a notification, written from the program's calls; not the maker's code.
package com.inet.notificationui.server;

import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.List;

/**
 * When a notification is shown: on some weekdays, within a date range and a time of day range.
 */
public class NotificationTime {

    /** A range of dates in seconds since 1970; null ends are open. */
    public static class DateRange {

        private final Long start;

        private final Long end;

        /**
         * @param start the first second, null for open
         * @param end the last second, null for open
         */
        public DateRange( Long start, Long end ) {
            this.start = start;
            this.end = end;
        }
    }

    /** A range of the day in seconds since midnight; null ends are open. */
    public static class TimeRange {

        private final Long start;

        private final Long end;

        /**
         * @param start the first second of the day, null for open
         * @param end the last second of the day, null for open
         */
        public TimeRange( Long start, Long end ) {
            this.start = start;
            this.end = end;
        }
    }

    private List<DayOfWeek> weekdays = new ArrayList<>();

    private DateRange       dateRange;

    private TimeRange       timeRange;

    /** @param weekdays the days on which the notification is shown, empty for all */
    public void setWeekdays( List<DayOfWeek> weekdays ) {
        this.weekdays = weekdays;
    }

    /** @param dateRange the dates, null for all */
    public void setDateRange( DateRange dateRange ) {
        this.dateRange = dateRange;
    }

    /** @param timeRange the time of day, null for all day */
    public void setTimeRange( TimeRange timeRange ) {
        this.timeRange = timeRange;
    }
}
