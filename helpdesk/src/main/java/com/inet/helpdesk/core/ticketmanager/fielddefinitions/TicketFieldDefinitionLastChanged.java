package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;

/**
 * Ticket field for the date of the last change
 */
public class TicketFieldDefinitionLastChanged extends AbstractTicketFieldDefinitionWithDate
{

    /**
     * Constructor
     * @param prio the display priority
     */
    public  TicketFieldDefinitionLastChanged( int prio )
    {
        // Date field backed by the last-changed attribute.
        super( Tickets.ATTRIBUTE_LAST_CHANGED, true, prio);
    }
    
}
