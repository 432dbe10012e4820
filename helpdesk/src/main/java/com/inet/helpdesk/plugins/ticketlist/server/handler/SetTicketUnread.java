package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketManipulator;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.server.data.UnreadRequestData;
import com.inet.http.ClientMessageException;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Marks tickets, or one step of a ticket, as read or unread.
 */
public class SetTicketUnread extends AbstractTicketListHandler<UnreadRequestData, Void> {

    @Override
    public String getMethodName() {
        return "ticketlist.setunread";
    }

    @Override
    protected Void handleRequest( HttpServletRequest request, HttpServletResponse response, UnreadRequestData input, UserAccount currentUser )
                    throws ClientMessageException, ServerDataException {
        if( input == null || input.getTicketIDs() == null ) {
            return null;
        }
        TicketManipulator manipulator = TicketManager.getManipulator();
        for( Integer ticketId : input.getTicketIDs() ) {
            if( ticketId == null || TicketManager.getReader().getTicket( ticketId ) == null ) {
                throw new ClientMessageException( TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.ticket.notfound", ticketId ) );
            }
            if( !TicketManager.getTicketPermissionChecker().checkCurrentUserCanReadTicket( ticketId ) ) {
                throw new ClientMessageException( TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.ticket.notfound", ticketId ) );
            }
            Integer stepId = input.getStepId();
            if( stepId != null ) {
                if( input.isUnread() ) {
                    manipulator.markReaStepAsUnread( ticketId, stepId );
                } else {
                    manipulator.markReaStepAsRead( ticketId, stepId );
                }
            } else if( input.isUnread() ) {
                manipulator.changeTicketStatusToUnread( ticketId );
            } else {
                manipulator.changeTicketStatusToRead( ticketId );
            }
        }
        return null;
    }
}
