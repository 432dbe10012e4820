package com.inet.helpdesk.plugins.quickticket.api;

import javax.annotation.Nonnull;

/**
 * This listener can be implemented by a plugin to be notified about events with quick tickets.
 * <p>
 * Listeners are registered and unregistered with {@link QuickTicketManager#registerListener(QuickTicketEventListener)}
 * and {@link QuickTicketManager#unregisterListener(QuickTicketEventListener)}.
 */
public interface QuickTicketEventListener
{

    void quickTicketCreated( @Nonnull QuickTicketVO quickTicket );

    /**
     * Receives the state both before and after the update.
     */
    void quickTicketUpdated( @Nonnull QuickTicketVO oldQuickTicket, @Nonnull QuickTicketVO newQuickTicket );

    void quickTicketDeleted( @Nonnull QuickTicketVO quickTicket );

    /**
     * ticketID identifies the ticket that the applicable quick ticket was applied to.
     */
    void quickTicketApplied( int ticketID, @Nonnull ApplicableQuickTicketVO applicableQuickTicket );

}
