/*
 * Returns the Kanban columns a given ticket may be moved to within a given view, so the client can
 * mark valid drop targets. The KanbanService singleton computes the columns, and the result is
 * wrapped in a response object.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketview.kanban.KanbanService;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.server.data.KanbanAllowedTargetsResponse;
import com.inet.helpdesk.plugins.ticketlist.server.data.KanbanViewTicketRequest;
import com.inet.http.ClientMessageException;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class KanbanGetAllowedTargets extends AbstractTicketListHandler<KanbanViewTicketRequest, KanbanAllowedTargetsResponse> {

    @Override
    public String getMethodName() {
        return "ticketlist.kanban.allowedtargets";
    }

    @Override
    protected KanbanAllowedTargetsResponse handleRequest( HttpServletRequest request, HttpServletResponse response,
                                                          KanbanViewTicketRequest input, UserAccount currentUser )
            throws ClientMessageException, ServerDataException {
        // Both the view ID and the ticket ID are required; if either is absent, the request is
        // rejected with a user-facing message before the service is called.
        if( input == null || input.getViewId() == null || input.getTicketId() == null ) {
            throw new ClientMessageException( TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.kanban.move.invalidrequest" ) );
        }
        try {
            return new KanbanAllowedTargetsResponse( KanbanService.getInstance()
                    .getAllowedTargetColumns( input.getViewId(), input.getTicketId() ) );
        } catch( IllegalArgumentException ex ) {
            TicketListServerPlugin.LOGGER.debug( ex );
            throw new ClientMessageException( TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.kanban.move.invalidrequest" ) );
        }
    }
}
