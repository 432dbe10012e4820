package com.inet.helpdesk.core.model.ticket;

/**
 * A quick ticket (a template for new tickets): its ID and its name.
 */
public class QuickTicket
{
    private final int    quickTicketId;

    private final String quickTicketDisplayString;

    /**
     * @param quickTicketId the ID
     * @param quickTicketDisplayString the name
     */
    public QuickTicket( int quickTicketId, String quickTicketDisplayString )
    {
        this.quickTicketId = quickTicketId;
        this.quickTicketDisplayString = quickTicketDisplayString;
    }

    /** @return the ID */
    public int getQuickTicketId()
    {
        return quickTicketId;
    }

    /** @return the name */
    public String getQuickTicketDisplayString()
    {
        return quickTicketDisplayString;
    }
}
