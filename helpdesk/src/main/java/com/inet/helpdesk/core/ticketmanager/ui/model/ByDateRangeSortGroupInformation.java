/*
 * Groups tickets by a date column into relative ranges (today, yesterday, the weekday names of the
 * previous two to six days, last week, this and last month, this and last year, older), each keyed
 * by its start in epoch milliseconds. getSortGroupKey maps a ticket's timestamp to a range start,
 * and getSortGroupForKey turns that key back into a localized label. Both read the range list for
 * the client's time zone from a shared static cache that a timer empties at every full hour.
 */
package com.inet.helpdesk.core.ticketmanager.ui.model;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.lib.util.StringFunctions;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * Sort group handling for date fields
 */
@InternalApi
public class ByDateRangeSortGroupInformation extends SortGroupInformation {

    /**
     * Range lists keyed by time zone ID; the concurrent map lets request threads read it while the
     * timer thread clears it.
     */
    private static final Map<String, List<DateRange>> DATE_RANGES = new ConcurrentHashMap<>();

    //clear the cached ranges at every full hour
    static {
        long now = System.currentTimeMillis();
        long oneHour = 60 * 60 * 1000;
        // Delay until the next full hour, e.g. at 10:20 now % oneHour is 20 minutes, so the first
        // clear runs after 40 minutes.
        long diffToEndOfDay = oneHour - (now % oneHour);
        DefaultTimer.getInstance().scheduleAtFixedRate(new DefaultTimerTask() {
            @Override
            public void runImpl() throws Throwable {
                // The next lookup rebuilds the ranges from the current date, so "today" moves
                // forward after midnight within an hour.
                DATE_RANGES.clear();
            }
        }, diffToEndOfDay, oneHour);
    }

    private String columnKey;

    /**
     * Create a new sort group for the given {@code columnKey}
     * 
     * @param columnKey the name of the date column
     */
    public ByDateRangeSortGroupInformation(String columnKey) {
        this.columnKey = columnKey;
    }

    /**
     * Get the date timestamp of the value for the given ticket.
     * 
     * @param ticketVO the ticket
     * @return the timestamp or null
     */
    protected Long getTimeStamp(TicketVO ticketVO) {
        // The cast requires the column value to be a Long or null; any other type throws
        // ClassCastException.
        return (Long)ticketVO.getForKey(columnKey);
    }

    @Override
    public boolean supportsSortGroups() {
        return true;
    }

    @Override
    public String getSortGroupKey(@Nonnull TicketVO ticket) {
        if (ticket == null) {
            // Tickets without a ticket or timestamp share the empty key, which getSortGroupForKey
            // turns into the unset group.
            return "";
        }
        Long forKey = getTimeStamp(ticket);
        if (forKey != null) {
            long timestamp = forKey;
            List<DateRange> dateRanges = getDateRanges();
            for (DateRange range : dateRanges) {
                // matches only checks the lower bound, so the list order decides the group; the
                // final range starting at 0 catches every non-negative timestamp.
                if (range.matches(timestamp)) {
                    return String.valueOf(range.getStartTime());
                }
            }
        }
        return "";
    }

    private List<DateRange> getDateRanges() {
        TimeZone timezone = ClientTimezone.getTimeZone();

        // Check and put are not atomic, so concurrent first calls may each build a list and the
        // last put stays.
        List<DateRange> dateRanges = DATE_RANGES.get(timezone.getID());
        if (dateRanges == null) {
            dateRanges = createDateRanges(timezone);
            DATE_RANGES.put(timezone.getID(), dateRanges);
        }
        return dateRanges;
    }

    private List<DateRange> createDateRanges(TimeZone timezone) {
        ArrayList<DateRange> dateRanges = new ArrayList<>();

        ZoneId zoneId = ZoneId.of(timezone.getID());
        //set to 0:0:0:0 today - so get first millisecond of the day
        ZonedDateTime zdt = now(zoneId).atTime(LocalTime.MIDNIGHT).atZone(zoneId);
        // Midnight of today in the client zone, converted from seconds to milliseconds.
        long todayStart = zdt.toEpochSecond() * 1000l;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(timezone);
        calendar.setTimeInMillis(todayStart);
        dateRanges.add(new DateRange(todayStart, () -> Tickets.MSG.getMsg("value.daterange.today")));

        //add yesterday
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        dateRanges.add(new DateRange(calendar.getTimeInMillis(), () -> Tickets.MSG.getMsg("value.daterange.yesterday")));

        //add the weekdays 2 to 6 days ago
        for (int i = 2; i <= 6; i++) {
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            long weekdayStart = calendar.getTimeInMillis();
            dateRanges.add(new DateRange(weekdayStart, getDisplayNameFactory("EEEE", timezone, weekdayStart)));
        }

        //get sunday last week 
        calendar.setTimeInMillis(todayStart);
        // DAY_OF_WEEK is 1 for Sunday, so a Wednesday (4) gives 3 and the next step goes back 10
        // days to the previous week's Sunday.
        int todaysWeekDay = calendar.get(Calendar.DAY_OF_WEEK) - 1; //get index starting with 0
        calendar.add(Calendar.DAY_OF_MONTH, -todaysWeekDay - 7);

        // add last week
        dateRanges.add(new DateRange(calendar.getTimeInMillis(), () -> Tickets.MSG.getMsg("value.daterange.lastweek")));

        //add last month and this month as the actual month name

        calendar.setTimeInMillis(todayStart);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        long thisMonth = calendar.getTimeInMillis();
        // Four or more M letters make SimpleDateFormat print the full month name.
        dateRanges.add(new DateRange(thisMonth, getDisplayNameFactory("MMMMM", timezone, thisMonth)));
        calendar.add(Calendar.MONTH, -1);
        long lastMonth = calendar.getTimeInMillis();
        dateRanges.add(new DateRange(lastMonth, getDisplayNameFactory("MMMMM", timezone, lastMonth)));

        //add this and last year like the month
        calendar.setTimeInMillis(todayStart);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // This is the first day of the year.
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        long thisYear = calendar.getTimeInMillis();
        dateRanges.add(new DateRange(thisYear, getDisplayNameFactory("yyyy", timezone, thisYear)));
        calendar.add(Calendar.YEAR, -1);
        long lastYear = calendar.getTimeInMillis();
        dateRanges.add(new DateRange(lastYear, getDisplayNameFactory("yyyy", timezone, lastYear)));

        //add older
        dateRanges.add(new DateRange(0, () -> Tickets.MSG.getMsg("value.daterange.older")));

        return dateRanges;

    }

    /**
     * Non-private, so a subclass in the package can supply a different reference day.
     */
    LocalDate now(ZoneId zoneId) {
        return LocalDate.now(zoneId);
    }

    private static @Nonnull Supplier<String> getDisplayNameFactory(@Nonnull String pattern,
                                                                   @Nonnull TimeZone timezone, long start) {
        return () -> {
            // The label is built on each call with the calling thread's locale, so one cached
            // range renders in each requester's language.
            SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, ClientLocale.getThreadLocale());
            dateFormat.setTimeZone(timezone);
            return dateFormat.format(new Date(start));
        };
    }

    @Override
    public SortGroup getSortGroupForKey(String sortGroupKey) {
        if (!StringFunctions.isEmpty(sortGroupKey)) {
            // A non-numeric key throws NumberFormatException here.
            long timestamp = Long.parseLong(sortGroupKey);
            List<DateRange> dateRanges = getDateRanges();
            for (DateRange range : dateRanges) {
                // The key must equal a start in the current cache; after the list is rebuilt on a
                // later day, an old key finds no match and yields the unset group.
                if (range.getStartTime() == timestamp) {
                    return new SortGroup(range.getDisplayName());
                }
            }
        }
        return new SortGroup(Tickets.MSG.getMsg("value.unset"));
    }

    private static class DateRange {

        private long start;

        private Supplier<String> displayNameFactory;

        public DateRange(long start, Supplier<String> displayNameFactory) {
            this.start = start;
            this.displayNameFactory = displayNameFactory;
        }

        public boolean matches(long timestamp) {
            return timestamp >= start;
        }

        public long getStartTime() {
            return start;
        }

        public String getDisplayName() {
            return displayNameFactory.get();
        }
    }

}
