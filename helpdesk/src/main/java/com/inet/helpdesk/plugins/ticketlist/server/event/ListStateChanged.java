package com.inet.helpdesk.plugins.ticketlist.server.event;

import com.inet.helpdesk.core.ticketview.TicketListState;
import com.inet.helpdesk.core.ticketview.TicketViewManager;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketListUpdateData;

/**
 * Stores the changed ticketlist state of a client
 */
public class ListStateChanged extends TicketListWebSocketEvent<TicketListUpdateData>
{

    /**
     * @return the "ticketlist.liststatechanged" event key
     */
    @Override
    public String getEventName()
    {
        return "ticketlist.liststatechanged";
    }

    /**
     * @param clientID      the id of the client
     * @param payload data for this event
     */
    @Override
    protected void handleEvent( String clientID, TicketListUpdateData payload )
    {
        // Copies the payload fields into a new state; a null payload throws here before anything
        // is stored.
        TicketListState state = new TicketListState( payload.getPhrase(),
                                                     payload.getWindowSize(),
                                                     payload.getSortedColumn(),
                                                     payload.isSortedAscending(),
                                                     payload.getKanbanColumnWindowSizes() );
        // Stored under the client id, so each client keeps its own list state.
        TicketViewManager.getInstance().setTicketListState( clientID, state );
    }
}
