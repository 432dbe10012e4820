package com.inet.helpdesk.core.ticketmanager.model.events.domain;

/**
 * Listens to the changes of tickets; registered at the server plugin manager.
 */
public interface TicketEventListener
{
    /**
     * Called after tickets are changed.
     * @param event the event
     */
    void handleEvent( TicketEvent event );
}
