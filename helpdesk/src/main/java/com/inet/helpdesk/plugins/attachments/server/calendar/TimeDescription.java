package com.inet.helpdesk.plugins.attachments.server.calendar;

/**
 * A point in time as a calendar file writes it: its fields and the name of its time zone (null for UTC or floating times).
 */
public class TimeDescription {

    private int year;
    private int month;
    private int day;
    private int hour;
    private int minutes;
    private int seconds;
    private String timeZone;

    /**
     * Creates a time in a time zone.
     * @param timeZone the name of the time zone, or null
     */
    public TimeDescription( String timeZone ) {
        this.timeZone = timeZone;
    }

    /**
     * @return the year
     */
    public int getYear() {
        return year;
    }

    /**
     * @param year the year
     */
    public void setYear( int year ) {
        this.year = year;
    }

    /**
     * @return the month, 1 to 12
     */
    public int getMonth() {
        return month;
    }

    /**
     * @param month the month, 1 to 12
     */
    public void setMonth( int month ) {
        this.month = month;
    }

    /**
     * @return the day of the month
     */
    public int getDay() {
        return day;
    }

    /**
     * @param day the day of the month
     */
    public void setDay( int day ) {
        this.day = day;
    }

    /**
     * @return the hour
     */
    public int getHour() {
        return hour;
    }

    /**
     * @param hour the hour
     */
    public void setHour( int hour ) {
        this.hour = hour;
    }

    /**
     * @return the minutes
     */
    public int getMinutes() {
        return minutes;
    }

    /**
     * @param minutes the minutes
     */
    public void setMinutes( int minutes ) {
        this.minutes = minutes;
    }

    /**
     * @return the seconds
     */
    public int getSeconds() {
        return seconds;
    }

    /**
     * @param seconds the seconds
     */
    public void setSeconds( int seconds ) {
        this.seconds = seconds;
    }

    /**
     * @return the name of the time zone
     */
    public String getTimeZone() {
        return timeZone;
    }

    /**
     * @param timeZone the name of the time zone
     */
    public void setTimeZone( String timeZone ) {
        this.timeZone = timeZone;
    }
}
