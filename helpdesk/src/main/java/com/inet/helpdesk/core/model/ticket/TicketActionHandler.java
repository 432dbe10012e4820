package com.inet.helpdesk.core.model.ticket;

import java.io.IOException;

/**
 * Hook to be called after an action was performed in a ticket.
 *
 */
public interface TicketActionHandler
{

    /**
     * Gets called whenever an action was performed on a ticket
     *
     * @param ticketID the ID of the ticket
     * @param action the action identifier of the performed action
     * @return a result code telling how the action was handled
     * @throws IOException if an IO error occurs accessing the ticket data
     */
    int actionPerformed( int ticketID, int action ) throws IOException;
}
