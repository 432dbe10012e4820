/*
 * One shared instance collects the ids of the tickets in each ticket event and hands them to every
 * registered ticket list monitor through an event dispatcher. Ticket lists register when opened
 * and unregister when closed, so only open lists get the changes.
 */
package com.inet.helpdesk.ticketview;

import java.util.LinkedHashSet;
import java.util.Set;

import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEvent;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.thread.EventDispatcher;

/**
 * Passes the changes of tickets on to the open ticket lists, so each can update the tickets it shows.
 */
public class TicketViewTicketEventListener implements TicketEventListener
{
    private static final TicketViewTicketEventListener INSTANCE = new TicketViewTicketEventListener();

    private final EventDispatcher<TicketListChangeMonitor> ticketListMonitors = new EventDispatcher<>();

    private TicketViewTicketEventListener()
    {
    }

    /**
     * @return the instance
     */
    public static TicketViewTicketEventListener getInstance()
    {
        return INSTANCE;
    }

    @Override
    public void handleEvent( TicketEvent event )
    {
        // A linked set drops duplicate ids but keeps the order of the changed tickets, e.g.
        // changes to tickets 7, 3 and 7 give [7, 3].
        Set<Integer> changedIds = new LinkedHashSet<>();
        for( ChangedTicketVO changed : event.getChangedTickets() )
        {
            changedIds.add( changed.getTicketID() );
        }
        // Events without changed tickets reach no monitor.
        if( !changedIds.isEmpty() )
        {
            ticketListMonitors.dispatchEvent( monitor -> monitor.ticketChanged( changedIds ) );
        }
    }

    void register( TicketListChangeMonitor monitor )
    {
        ticketListMonitors.registerListener( monitor );
    }

    void unregister( TicketListChangeMonitor monitor )
    {
        ticketListMonitors.unregisterListener( monitor );
    }
}
