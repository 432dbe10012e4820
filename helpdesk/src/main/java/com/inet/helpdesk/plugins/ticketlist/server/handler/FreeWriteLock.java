/*
 * Releases the ticket access a client holds on tickets. When the request names exactly one ticket
 * and does not ask to leave all tickets, that ticket is registered for read access under the
 * client id. In every other case, the client leaves all of its tickets.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketAccessInformationsProvider;
import com.inet.helpdesk.plugins.ticketlist.server.data.FreeWriteLockData;
import com.inet.http.ClientMessageException;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Frees the write locks a client holds on tickets.
 *
 */
public class FreeWriteLock extends AbstractTicketListHandler<FreeWriteLockData, Void>
{

    /**
     * @return the method name
     */
    @Override
    public String getMethodName()
    {
        return "ticketpage.freewritelock";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Void handleRequest( HttpServletRequest request,
                                  HttpServletResponse response,
                                  FreeWriteLockData input,
                                  UserAccount currentUser ) throws ClientMessageException, ServerDataException
    {
        TicketAccessInformationsProvider ticketAccessInformationsProvider =
                ServerPluginManager.getInstance().getSingleInstance( TicketAccessInformationsProvider.class );
        // For example, ids [7] with leaveAll false register ticket 7 for read access. Ids [7, 8],
        // an empty list, or leaveAll true make the client leave all of its tickets instead.
        if( input.getTicketIds().size() == 1 && !input.isLeaveAll() )
        {
            ticketAccessInformationsProvider.accessTicketRead( input.getClientID(), input.getTicketIds().get( 0 ) );
        }
        else
        {
            ticketAccessInformationsProvider.leaveAllTickets( input.getClientID() );
        }
        return null;
    }
}
