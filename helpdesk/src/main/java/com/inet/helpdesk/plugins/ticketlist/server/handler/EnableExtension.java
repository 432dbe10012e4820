/*
 * Makes an extension visible in the user's current ticket page layout. Among the user's layouts,
 * the one with the current layout key gets the extension added if it is missing and has it removed
 * from the hidden extensions. All layouts are then saved, and each of the user's ticket list
 * websocket connections is notified first of the changed layout and then asked to select the
 * extension.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.ticketlist.server.data.EnableExtensionRequest;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketPageExtensionDescription;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketPageLayoutDescription;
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
 * Handles a request to make an extension visible for a user.
 *
 */
public class EnableExtension extends AbstractTicketListHandler<EnableExtensionRequest, Void>
{

    /**
     * Method name under which the client calls this handler.
     */
    @Override
    public String getMethodName()
    {
        return "ticketlist.extensions.enable";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Void handleRequest( HttpServletRequest request, HttpServletResponse response, EnableExtensionRequest input,
                                  UserAccount currentUser ) throws ClientMessageException, ServerDataException
    {
        TicketPageLayoutManager layoutManager = TicketPageLayoutManager.getInstance();
        TicketPageLayoutDescription currentLayout = layoutManager.getCurrentLayout( currentUser.getID() );
        List<TicketPageLayoutDescription> layouts = layoutManager.getLayouts( currentUser );
        for( TicketPageLayoutDescription layout : layouts )
        {
            // Only the layout matching the current key is changed. The other layouts are passed to
            // the save call unchanged.
            if( layout.getLayoutKey().equals( currentLayout.getLayoutKey() ) )
            {
                boolean existing = layout.getExtensions().stream().filter( e -> e.getId().equals( input.getExtensionId() ) )
                        .findAny().isPresent();
                // An extension that is already present is not added again, but it is no longer
                // hidden either.
                if( !existing )
                {
                    // The extension is added with empty strings for its remaining description
                    // values.
                    layout.getExtensions().add( new TicketPageExtensionDescription( input.getExtensionId(), "", "" ) );
                }
                layout.getHiddenExtensions().remove( input.getExtensionId() );
            }
        }
        // Saving happens once, after the loop, with the complete list of layouts.
        layoutManager.saveLayoutsForUser( currentUser, currentLayout.getLayoutKey(), layouts );
        List<WebsocketConnection> connectionsForUser = WebSocketEventHandler.getInstance()
                .getConnectionsForUser( currentUser.getID() );
        connectionsForUser.forEach( c -> {
            // Only connections whose polling id starts with "ticketlist-" receive the events.
            if( c.getPollingID().startsWith( "ticketlist-" ) )
            {
                // The supplier asks the manager for the current layout again instead of reusing
                // the earlier object. For each connection, the layout event is queued before the
                // select event.
                WebSocketEventHandler.getInstance().sendEvent( c.getPollingID(), () -> {
                    return new WebSocketEventData( "ticketlist.ticketpagelayoutchanged",
                                                   layoutManager.getCurrentLayout( currentUser.getID() ) );
                } );
                WebSocketEventHandler.getInstance().sendEvent( c.getPollingID(), () -> {
                    return new WebSocketEventData( "ticketlist.ticketpageselectextension", input.getExtensionId() );
                } );
            }
        } );
        // The handler has no response payload.
        return null;
    }

}
