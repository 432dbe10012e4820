package com.inet.helpdesk.core.data;

import com.inet.plugin.ServerPluginManager;

import java.util.List;

/**
 * Listen if tickets are added or changed
 * 
 *
 */
public interface TicketDataChangeListener
{

    /**
     * Called in case the ticket with the id was added
     * 
     * @param ticketIDs the ids of the tickets added
     */
    public void ticketsAdded( List<Integer> ticketIDs );

    /**
     * Called at end of transaction the the ticket was changed
     * 
     * @param ticketIDs
     */
    public void ticketsChanged( List<Integer> ticketIDs );

    /**
     * Called before transaction that change several tickets
     * 
     * @param ticketIDs
     */
    public void ticketsWillChange( List<Integer> ticketIDs );

    /**
     * Informs all by {@link TicketDataChangeListener} registered initiators about the added tickets.
     * 
     * @param ticketIds the added ticket ids
     */
    public static void sendTicketsAdded( List<Integer> ticketIds )
    {
        // Listeners run synchronously on the caller's thread, in the order the plugin manager
        // returns them. An exception from one listener skips the rest and reaches the caller.
        // Every listener receives the same list object.
        ServerPluginManager.getInstance().get( TicketDataChangeListener.class ).forEach( l -> l.ticketsAdded( ticketIds ) );
    }

    /**
     * Informs all by {@link TicketDataChangeListener} registered initiators about the changed tickets.
     * 
     * @param ticketIds the tickets that have changed
     */
    public static void sendTicketsChanged( List<Integer> ticketIds )
    {
        // Same delivery as sendTicketsAdded: synchronous, in order, with one shared list. A
        // throwing listener stops the remaining ones.
        ServerPluginManager.getInstance().get( TicketDataChangeListener.class ).forEach( l -> l.ticketsChanged( ticketIds ) );
    }

    /**
     * Informs all by {@link TicketDataChangeListener} registered initiators about the tickets that will be changed.
     * 
     * @param ticketIds the tickets that will change
     */
    public static void sendTicketsWillChange( List<Integer> ticketIds )
    {
        // Same delivery as sendTicketsAdded. Any listener that throws stops the rest, and the
        // exception reaches the caller.
        ServerPluginManager.getInstance().get( TicketDataChangeListener.class ).forEach( l -> l.ticketsWillChange( ticketIds ) );
    }
}
