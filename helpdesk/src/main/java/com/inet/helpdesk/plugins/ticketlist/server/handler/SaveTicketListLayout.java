/*
 * Replaces one stored ticket list layout of the current user with the layout sent by the client,
 * then saves the user's full layout list back. The stored selection is preserved because the save
 * passes the key of the layout that is current before the call. If no stored layout has the
 * incoming key, the list is saved unchanged and the incoming layout is not added.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListLayoutDescription;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListLayoutManager;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketListLayoutRequest;
import com.inet.http.ClientMessageException;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

/**
 * Save ticket list layout
 */
public class SaveTicketListLayout
    extends AbstractTicketListHandler<TicketListLayoutRequest, Void>
{

    @Override
    public String getMethodName()
    {
        return "ticketlist.layoutsettings.savelayout";
    }

    @Override
    protected Void handleRequest( HttpServletRequest request, HttpServletResponse response,
                                  TicketListLayoutRequest input, UserAccount currentUser )
        throws ClientMessageException, ServerDataException
    {
        TicketListLayoutManager layoutManager = TicketListLayoutManager.getInstance();
        List<TicketListLayoutDescription> layouts = layoutManager.getLayouts( currentUser );
        // Linear search by layout key; only the first match is replaced, and the loop breaks so
        // later entries with the same key stay as they were.
        for( int i = 0; i < layouts.size(); i++ )
        {
            TicketListLayoutDescription layout = layouts.get( i );
            // Calls equals on the stored layout's key, so each stored layout is expected to have a
            // non-null key.
            if( layout.getLayoutKey().equals( input.getLayout().getLayoutKey() ) )
            {
                layouts.set( i, input.getLayout() );
                break;
            }
        }
        // The selected layout is read back from the manager rather than taken from the request, so
        // saving a layout never changes which one is active.
        TicketListLayoutDescription currentLayout = layoutManager.getCurrentLayout( currentUser.getID() );
        layoutManager.saveLayoutsForUser( currentUser, currentLayout.getLayoutKey(), layouts );
        return null;
    }
}
