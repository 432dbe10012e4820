package com.inet.helpdesk.core.ticketmanager.model.events.domain;

/**
 *
 * A listener for ticket related entities.
 *
 * @see TicketRelatedChangeEvent
 */
public interface TicketRelatedChangeListener
{

    /**
     * 
     * @param event The related change event.
     */
    public void tickedRelatedChange( TicketRelatedChangeEvent event );

}
