package com.inet.helpdesk.core.ticketmanager.model.tickets.generated;

import java.util.Map;

import com.inet.helpdesk.core.ticketmanager.model.tickets.GeneratedTicketAttribute;

/**
 * Sends the ticket events for changes of generated attributes, whose values are not stored but computed.
 */
public interface GeneratedAttributeChangeEventSender
{
    /**
     * Sends the event for a ticket whose generated attributes changed.
     * @param ticketId the ID of the ticket
     * @param oldValues the old values of the changed attributes
     */
    void sendEventForGeneratedAttributeChanged( int ticketId, Map<GeneratedTicketAttribute, Object> oldValues );

    /**
     * Sends the events for tickets whose generated attributes changed.
     * @param oldValueMap the old values of the changed attributes for each ticket ID
     */
    void sendEventForGeneratedAttributeChanged( Map<Integer, Map<GeneratedTicketAttribute, Object>> oldValueMap );

    /**
     * Removes a ticket from the cache, so its generated values are computed again.
     * @param ticketId the ID of the ticket
     */
    void clearTicketFromCache( int ticketId );
}
