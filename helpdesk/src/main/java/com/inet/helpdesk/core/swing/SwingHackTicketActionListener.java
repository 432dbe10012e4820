package com.inet.helpdesk.core.swing;

import com.inet.annotations.InternalApi;

/**
 * Listener interface that will be called if the swing client has applied an action to a ticket.
 */
@InternalApi
public interface SwingHackTicketActionListener {

    /**
     * Receives the IDs of the ticket, the acting user and the applied action.
     */
    void appliedActionToTicketFromSwingClient( int ticketID, int userID, int actionID );

}
