package com.inet.helpdesk.plugins.forms.client.data.config;

import com.inet.annotations.JsonData;

/**
 * Container for the ticket-id to identify a ticket
 */
@JsonData
public class LoadAvailableModifyFormEntriesRequest
{

    /**
     * A primitive int, so it is 0 when no ticket id is set.
     */
    private int ticketId;

    @SuppressWarnings( "unused" )
    private LoadAvailableModifyFormEntriesRequest()
    {
    }

    /**
     * @param ticketId of the ticket that the modify-form should be attached to
     */
    public LoadAvailableModifyFormEntriesRequest( int ticketId )
    {
        this.ticketId = ticketId;
    }

    /**
     * @return id of the ticket to work with
     */
    public int getTicketId()
    {
        return ticketId;
    }
}
