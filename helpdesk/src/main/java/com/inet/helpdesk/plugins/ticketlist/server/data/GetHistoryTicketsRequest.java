package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.id.GUID;

/**
 * Data to get the tickets for one requester
 */
@JsonData
public class GetHistoryTicketsRequest {

    private GUID ownerId;

    private Integer ticketId;

    private String iconField;

    private String textField;

    {
        // Runs on every construction, so both fields start as the status id key and the subject
        // key and keep these values unless something assigns new ones afterwards.
        iconField = Tickets.ATTRIBUTE_STATUS_ID.getKey();
        textField = Tickets.FIELD_SUBJECT.getKey();
    }

    /**
     * Returns the (optional) ticket id of the current ticket.
     *
     * @return the (optional) ticket id of the current ticket
     */
    public Integer getTicketId() {
        // Boxed, so this is null when no current ticket is given.
        return ticketId;
    }

    /**
     * Returns the ticket owner id.
     * 
     * @return the ticket owner id.
     */
    public GUID getTicketOwnerId() {
        return ownerId;
    }

    /**
     * @return the field id that should be shown as icon
     */
    public String getIconField() {
        return iconField;
    }

    /**
     * @return the field id we should show as text in the list
     */
    public String getTextField() {
        return textField;
    }
}
