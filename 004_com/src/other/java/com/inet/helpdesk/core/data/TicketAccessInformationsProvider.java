package com.inet.helpdesk.core.data;

/**
 * Get additional Ticket access informations. The providers are called after the HD access control is checked.
 * 
 */
public interface TicketAccessInformationsProvider
{

    /**
     * Check Ticket specific access informations.
     * 
     * @param ticketId the ticket id
     * @return null if neutral, if false the user has no access to this ticket regardless the HD access control, else
     *         {@link TicketAccessInformations}
     */
    public TicketAccessInformations getTicketAccessInformations( int ticketId );
}
