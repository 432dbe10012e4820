package com.inet.helpdesk.plugins.mobilerpc.data;

/**
 * Request for ticket view deletion.
 */
public class TicketViewDeleteRequestData extends AbstractRequestData {

    private int ticketViewId;

    /**
     * Creating an instance without the id leaves ticketViewId at 0.
     */
    private TicketViewDeleteRequestData() {
        // private constructor
    }

    /**
     * Create a new instance for the given ticket view id.
     *
     * @param ticketViewId The id of the ticket view that should be deleted.
     */
    public TicketViewDeleteRequestData( int ticketViewId ) {
        this.ticketViewId = ticketViewId;
    }

    /**
     * @return The id of the ticket view that should be deleted.
     */
    public int getTicketViewId() {
        return ticketViewId;
    }

}
