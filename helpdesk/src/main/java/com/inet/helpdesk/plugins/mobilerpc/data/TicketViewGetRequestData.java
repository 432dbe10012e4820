package com.inet.helpdesk.plugins.mobilerpc.data;

/**
 * Request for a single ticket view.
 */
public class TicketViewGetRequestData extends AbstractRequestData
{
    /**
     * Filled by Gson through the private no-arg constructor; it stays 0 when the client leaves it
     * out.
     */
    private int ticketViewId;

    /**
     * create a new request
     */
    private TicketViewGetRequestData()
    {
        // for GSON
    }

    /**
     * Create a new request.
     * @param ticketViewId the ticket view id
     */
    public TicketViewGetRequestData( int ticketViewId )
    {
        this.ticketViewId = ticketViewId;
    }

    /**
     * @return the ticketViewId
     */
    public int getTicketViewId()
    {
        return ticketViewId;
    }
}
