package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

/**
 * The request to resolve the ticket owner from the initial step of a ticket.
 */
@JsonData
public class ResolveTicketOwnerFromStepRequestData {

    private int ticketId;

    /**
     * @return the id of the ticket
     */
    public int getTicketId() {
        return ticketId;
    }
}
