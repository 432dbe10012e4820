/*
 * Stores the ticket page layouts and the selected key sent by the client, then notifies only the
 * user's ticket list connections about the resulting current layout. After saving, the current
 * layout is read back from the manager, not taken from the request, so the event carries what is
 * actually stored. Each open connection of the user is checked, and an event is sent to each one
 * whose polling ID starts with "ticketlist-", addressed by that polling ID rather than by user ID.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketPageLayoutDescription;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketPageLayoutSettingsRequest;
import com.inet.helpdesk.plugins.ticketlist.server.ticketpagelayout.TicketPageLayoutManager;
import com.inet.http.ClientMessageException;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

/**
 * save the ticket page layouts for a user
 */
public class SaveTicketPageLayoutSettings
    extends AbstractTicketListHandler<TicketPageLayoutSettingsRequest, Void>
{

    @Override
    public String getMethodName()
    {
        return "ticketlist.ticketlayoutsettings.save";
    }

    @Override
    protected Void handleRequest( HttpServletRequest request, HttpServletResponse response,
                                  TicketPageLayoutSettingsRequest input, UserAccount currentUser )
        throws ClientMessageException, ServerDataException
    {
        TicketPageLayoutManager layoutManager = TicketPageLayoutManager.getInstance();
        // The save has to precede getCurrentLayout below; otherwise the event would carry the
        // layout from before this request.
        layoutManager.saveLayoutsForUser( currentUser, input.getSelectedLayout(), input.getLayouts().values() );
        TicketPageLayoutDescription currentLayout = layoutManager.getCurrentLayout( currentUser.getID() );

        List<WebsocketConnection> connectionsForUser =
            WebSocketEventHandler.getInstance().getConnectionsForUser( currentUser.getID() );
        // With no open connections for the user the layouts are still saved, but no event is sent.
        connectionsForUser.forEach( c -> {
            // The prefix filter keeps other page types of the same user from receiving the event;
            // a connection with polling ID "ticketlist-1" is notified, one with another prefix is
            // not.
            if( c.getPollingID().startsWith( "ticketlist-" ) )
            {
                WebSocketEventHandler.getInstance()
                                     .sendEvent( c.getPollingID(), () -> {
                                         // currentLayout is never reassigned, so the lambda can
                                         // capture it directly, and every matching connection
                                         // receives the same layout object.
                                         return new WebSocketEventData( "ticketlist.ticketpagelayoutchanged",
                                                                        currentLayout );
                                     } );
            }
        } );

        return null;
    }
}
