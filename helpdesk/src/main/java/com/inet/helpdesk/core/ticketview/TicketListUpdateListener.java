package com.inet.helpdesk.core.ticketview;

import javax.annotation.Nonnull;

/**
 * Listener for update changes to a filtered list result of tickets.
 *
 */
public interface TicketListUpdateListener {

    /**
     * Get the id of the targeted table, where the listener is registered.
     * 
     * @return the id of the targeted table
     */
    @Nonnull
    public String getViewID();

    /**
     * This is called from the {@link TicketViewManager}, whenever an update
     * for the registered listener is available.
     *
     * @param event the update event, that is to deliver to the client changes
     */
    public void ticketListChanged( TicketListUpdateEvent event );
}
