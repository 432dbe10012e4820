package com.inet.helpdesk.core.model.ticket;

import java.io.IOException;
import java.util.List;

/**
 * Defines the hook to modify the action list at runtime.
 *
 */
public interface TicketActionFilter
{
    /**
     * Filters the action list of a ticket.
     *
     * @param ticket the ticket
     * @param actions the original list of actions
     * @throws IOException if an IO error occurs accessing the ticket data
     */
    void filterActions( Ticket ticket, List<Action> actions ) throws IOException;
}
