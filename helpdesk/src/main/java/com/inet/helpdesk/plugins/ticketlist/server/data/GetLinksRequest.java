package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;

/**
 * Data to get the linked tickets of one ticket
 */
@JsonData
public class GetLinksRequest {

    /**
     * Primitive, so an unset ticket id reads as 0.
     */
    private int ticketId;

    private String iconField;

    private String textField;

    {
        // Runs on every construction, so both fields start as the status id and subject keys
        // unless they are assigned afterwards.
        iconField = Tickets.ATTRIBUTE_STATUS_ID.getKey();
        textField = Tickets.FIELD_SUBJECT.getKey();
    }

    /**
     * Returns the target ticket id of the dialog
     *
     * @return the ticket id
     */
    public int getTicketId() {
        return ticketId;
    }

    /**
     * @return the field name for all icon data
     */
    public String getIconField() {
        return iconField;
    }

    /**
     * @return the field name for all text data
     */
    public String getTextField() {
        return textField;
    }
}
