package com.inet.helpdesk.plugins.grabaccess.client;

import com.inet.helpdesk.core.TicketSelectionChangeEvent;
import com.inet.helpdesk.core.TicketSelectionChangeListener;
import com.inet.helpdesk.core.model.TicketViewModel;

/**
 * Listening on each selection changed in ticket overview mode, for setting toolbar button (grab button) in/active.
 * 
 * @see TicketSelectionChangeListener
 */
public class GrabSelectionChangedListener implements TicketSelectionChangeListener {

    @Override
    public void ticketConfigComplete( TicketSelectionChangeEvent evt ) {

        TicketViewModel[] tickets = evt.getTickets();
        // The button state is only updated for exactly one selected ticket; with zero or several
        // selected, it keeps its previous state.
        if( tickets.length != 1 ) {
            // can access only one ticket in same time
            System.err.println( "Only one ticket possible here!" );
            return;
        }
        TicketViewModel ticket = tickets[0];
        // Enabled only while the ticket reports second-person access.
        ticket.setToolbarButtonEnabled( "grabaccessButton", ticket.getTicketAccessState().isSecondPersonAccess() );
    }

    @Override
    public void ticketChanged( TicketSelectionChangeEvent evt ) {

    }
}
