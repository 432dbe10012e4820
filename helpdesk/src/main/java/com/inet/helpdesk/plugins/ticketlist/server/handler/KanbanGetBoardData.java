/*
 * Loads the complete board data for one Kanban view from the KanbanService singleton. It wraps
 * that data, together with the requested view ID, in the response sent to the client. Any runtime
 * failure becomes a client message built from the exception.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketview.kanban.KanbanBoardData;
import com.inet.helpdesk.core.ticketview.kanban.KanbanService;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.server.data.KanbanBoardDataResponse;
import com.inet.helpdesk.plugins.ticketlist.server.data.KanbanViewIdRequest;
import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class KanbanGetBoardData extends AbstractTicketListHandler<KanbanViewIdRequest, KanbanBoardDataResponse> {

    @Override
    public String getMethodName() {
        return "ticketlist.kanban.boarddata";
    }

    @Override
    protected @Nonnull KanbanBoardDataResponse handleRequest( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                                               @Nullable KanbanViewIdRequest input, @Nonnull UserAccount currentUser )
            throws ClientMessageException, ServerDataException {
        // A missing request body or view ID is rejected at once with the board-data
        // invalid-request message.
        if( input == null || input.getViewId() == null ) {
            throw new ClientMessageException( TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.kanban.boarddata.invalidrequest" ) );
        }
        try {
            KanbanBoardData data = KanbanService.getInstance().getBoardData( input.getViewId() );
            return KanbanBoardDataResponse.create( input.getViewId(), data );
        } catch( ClientMessageException cme ) {
            throw cme;
        } catch( RuntimeException re ) {
            throw new ClientMessageException( StringFunctions.getUserFriendlyErrorMessage( re ), re );
        }
    }
}
