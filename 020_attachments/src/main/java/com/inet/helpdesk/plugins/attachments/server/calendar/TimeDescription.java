package com.inet.helpdesk.plugins.attachments.server.calendar;

// SKELETON issue15
public class TimeDescription {
    public TimeDescription( String timeZone ) {
    }
}
