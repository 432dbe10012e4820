package com.inet.helpdesk.plugins.attachments.shared;

/**
 * The content of a calendar attachment (vcs or ics): the event with its organizer, attendees, times and texts.
 */
public class CalendarDateContent {

    private String organizer;
    private String mailAddress;
    private String[][] attendees;
    private long creationTime;
    private long eventStartTime;
    private long eventEndTime;
    private String description;
    private String summary;
    private int priority;

    /**
     * @return the name of the organizer
     */
    public String getOrganizer() {
        return organizer;
    }

    /**
     * @param organizer the name of the organizer
     */
    public void setOrganizer( String organizer ) {
        this.organizer = organizer;
    }

    /**
     * @return the mail address of the organizer
     */
    public String getMailAddress() {
        return mailAddress;
    }

    /**
     * @param mailAddress the mail address of the organizer
     */
    public void setMailAddress( String mailAddress ) {
        this.mailAddress = mailAddress;
    }

    /**
     * @param attendees the attendees, each as parameter text and value
     */
    public void setAttendees( String[][] attendees ) {
        this.attendees = attendees;
    }

    /**
     * @return the time the event was created, in milliseconds
     */
    public long getCreationTime() {
        return creationTime;
    }

    /**
     * @param creationTime the time the event was created, in milliseconds
     */
    public void setCreationTime( long creationTime ) {
        this.creationTime = creationTime;
    }

    /**
     * @return the start of the event, in milliseconds
     */
    public long getEventStartTime() {
        return eventStartTime;
    }

    /**
     * @param eventStartTime the start of the event, in milliseconds
     */
    public void setEventStartTime( long eventStartTime ) {
        this.eventStartTime = eventStartTime;
    }

    /**
     * @return the end of the event, in milliseconds
     */
    public long getEventEndTime() {
        return eventEndTime;
    }

    /**
     * @param eventEndTime the end of the event, in milliseconds
     */
    public void setEventEndTime( long eventEndTime ) {
        this.eventEndTime = eventEndTime;
    }

    /**
     * @return the description of the event
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description of the event
     */
    public void setDescription( String description ) {
        this.description = description;
    }

    /**
     * @return the summary (subject) of the event
     */
    public String getSummary() {
        return summary;
    }

    /**
     * @param summary the summary (subject) of the event
     */
    public void setSummary( String summary ) {
        this.summary = summary;
    }

    /**
     * @return the priority of the event
     */
    public int getPriority() {
        return priority;
    }

    /**
     * @param priority the priority of the event
     */
    public void setPriority( int priority ) {
        this.priority = priority;
    }
}
