package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.mobilerpc.data.view.TicketViewInfo;

/**
 * Response holding a single ticket view.
 */
@JsonData
public class TicketViewGetResponseData
{
    /**
     * The view is sent with its nested sub-views; it is null when Gson builds this and the field
     * is missing.
     */
    private TicketViewInfo ticketView;

    /**
     * create a new reponse
     */
    private TicketViewGetResponseData()
    {
        // for GSON
    }

    /**
     * Create a new response.
     * @param ticketView the view
     */
    public TicketViewGetResponseData( TicketViewInfo ticketView )
    {
        this.ticketView = ticketView;
    }

    /**
     * @return the ticketView
     */
    public TicketViewInfo getTicketView()
    {
        return ticketView;
    }
}
