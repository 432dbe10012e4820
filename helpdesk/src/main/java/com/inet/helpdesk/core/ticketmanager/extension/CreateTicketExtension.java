package com.inet.helpdesk.core.ticketmanager.extension;

import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;

/**
 * Extends the creation of a ticket. Created by a {@link CreateTicketExtensionFactory} for each new ticket it
 * applies to.
 */
public interface CreateTicketExtension
{
    /**
     * Called before the new ticket is written.
     * @param newTicket the new ticket
     * @param inquiryStep the first step of the ticket
     * @param operations further operations on tickets
     */
    void beforeCreate( OperationChangedTicket newTicket, OperationNewReaStep inquiryStep, TicketSubOperations operations );
}
