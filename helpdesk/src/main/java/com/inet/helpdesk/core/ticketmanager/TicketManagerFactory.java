package com.inet.helpdesk.core.ticketmanager;

/**
 * Creates the components of the ticket manager; registered at the server plugin manager.
 */
public interface TicketManagerFactory
{
    /**
     * Creates the components
     * @return the components
     */
    TicketManagerComponents create();
}
