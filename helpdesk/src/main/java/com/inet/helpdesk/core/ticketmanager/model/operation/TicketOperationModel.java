package com.inet.helpdesk.core.ticketmanager.model.operation;

import com.inet.helpdesk.core.ticketmanager.model.MutableTicketAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;

import java.util.List;

/**
 * Access to the operation model for tickets/reaSteps: the tickets created or changed by an operation.
 *
 */
public interface TicketOperationModel {

    /**
     * Creates a new ticket.
     *
     * @param data Ticket Data
     * @param attributes Ticket Attributes
     * @return The created ticket.
     */
    OperationChangedTicket createNewTicket(MutableTicketData data, MutableTicketAttributes attributes);

    /**
     * Changes a ticket.
     *
     * @param ticketId ID of ticket.
     * @return The changed ticket.
     */
    OperationChangedTicket changeExistingTicket(int ticketId);

    /**
     * Returns all changed tickets.
     *
     * @return All affected tickets.
     */
    public List<OperationChangedTicket> getChangedTickets();

}
