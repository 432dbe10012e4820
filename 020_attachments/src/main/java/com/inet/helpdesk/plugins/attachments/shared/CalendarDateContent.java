package com.inet.helpdesk.plugins.attachments.shared;

// SKELETON issue15
public class CalendarDateContent {
}
