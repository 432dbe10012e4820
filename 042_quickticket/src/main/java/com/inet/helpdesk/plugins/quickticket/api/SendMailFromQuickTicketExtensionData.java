package com.inet.helpdesk.plugins.quickticket.api;

// SKELETON issue15
public class SendMailFromQuickTicketExtensionData {
    public static class EmailEntry {
    }
    public enum EmailEntryType {
    }
}
