package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketAccessInformationsProvider;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.server.data.StopWatchActionRequest;
import com.inet.http.ClientMessageException;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Starts, stops or cancels the stop watch of the current user on a ticket.
 */
public class StopWatchAction extends AbstractTicketListHandler<StopWatchActionRequest, Void> {

    @Override
    public String getMethodName() {
        return "ticketpage.stopwatch";
    }

    @Override
    protected Void handleRequest( HttpServletRequest request, HttpServletResponse response, StopWatchActionRequest input, UserAccount currentUser )
                    throws ClientMessageException, ServerDataException {
        if( input == null || input.getAction() == null ) {
            throw new ClientMessageException( TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.ticket.notfound", input == null ? 0 : input.getTicketId() ) );
        }
        int ticketId = input.getTicketId();
        if( TicketManager.getReader().getTicket( ticketId ) == null ) {
            throw new ClientMessageException( TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.ticket.notfound", ticketId ) );
        }
        TicketAccessInformationsProvider provider = ServerPluginManager.getInstance().getSingleInstance( TicketAccessInformationsProvider.class );
        switch( input.getAction() ) {
            case "start":
                provider.startStopWatch( currentUser.getID(), ticketId );
                break;
            case "stop":
                provider.stopStopWatch( currentUser.getID(), ticketId );
                break;
            case "cancel":
                provider.cancelStopWatch( currentUser.getID(), ticketId );
                break;
            default:
                throw new ClientMessageException( "Unknown stop watch action: " + input.getAction() );
        }
        return null;
    }
}
