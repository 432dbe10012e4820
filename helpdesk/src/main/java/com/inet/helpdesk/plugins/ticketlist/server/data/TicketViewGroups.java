package com.inet.helpdesk.plugins.ticketlist.server.data;

/**
 * The groups that a ticket view is shared with, as JSON array of their member entries.
 */
public class TicketViewGroups {

    private String value;

    /**
     * Creates an empty value: the view is not shared with groups.
     */
    public TicketViewGroups() {
    }

    /**
     * Creates the value.
     * @param value JSON array of the member entries of the groups
     */
    public TicketViewGroups( String value ) {
        this.value = value;
    }

    /**
     * @return JSON array of the member entries of the groups, or null
     */
    public String getValue() {
        return value;
    }
}
