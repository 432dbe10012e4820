/*
 * Stores the complete set of ticket list layouts and the selected key sent by the client, then
 * pushes a layout-changed event to all of the user's sessions. The layout sent with the event is
 * the selected one from the request when it belongs to the "kanban" settings group, and otherwise
 * whatever the manager reports as current after the save. The save must run first so that the
 * reload in the non-kanban case reflects the new data.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListLayoutDescription;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListLayoutManager;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketListLayoutSettingsRequest;
import com.inet.http.ClientMessageException;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * save the ticket list layouts for a user
 */
public class SaveTicketListLayoutSettings
    extends AbstractTicketListHandler<TicketListLayoutSettingsRequest, Void>
{

    @Override
    public String getMethodName()
    {
        return "ticketlist.layoutsettings.save";
    }

    @Override
    protected Void handleRequest( HttpServletRequest request, HttpServletResponse response,
                                  TicketListLayoutSettingsRequest input, UserAccount currentUser )
        throws ClientMessageException, ServerDataException
    {
        TicketListLayoutManager layoutManager = TicketListLayoutManager.getInstance();
        // Only the map's values are passed; the map keys are used solely to look up the selected
        // layout below.
        layoutManager.saveLayoutsForUser( currentUser, input.getSelectedLayout(), input.getLayouts().values() );

        // Returns null when the selected key is missing from the map, for example a selected key
        // "a" with only "b" and "c" sent, which falls through to the reload.
        TicketListLayoutDescription currentLayout = input.getLayouts().get( input.getSelectedLayout() );

        if( currentLayout == null || !"kanban".equals( currentLayout.getLayoutSettingsGroup() ) )
        {
            // if the current ticket list is not kanban, just load the current list
            currentLayout = layoutManager.getCurrentLayout( currentUser.getID() );
        }

        // A separate final variable is needed because currentLayout may be reassigned above, and
        // the lambda can only capture an effectively final value.
        final TicketListLayoutDescription eventLayout = currentLayout;
        // The event is addressed by user ID and built lazily by the supplier, so every connection
        // of that user receives the new layout.
        WebSocketEventHandler.getInstance().sendEvent( currentUser.getID(),
                                                       () -> {
                                                           return new WebSocketEventData(
                                                               "ticketlist.ticketlistlayoutchanged", eventLayout );
                                                       } );
        return null;
    }
}
