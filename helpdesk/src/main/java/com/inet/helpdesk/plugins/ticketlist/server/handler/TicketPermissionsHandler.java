/*
 * Looks up each requested ticket id in the end-user context and collects its permissions info for
 * the request's session and the client's context type, keyed by ticket id.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.core.model.ticket.TicketPermissionsInfo;
import com.inet.helpdesk.core.utils.SessionUtils;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketPermissionsRequestData;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketPermissionsResponseData;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.http.ClientMessageException;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.HashMap;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Handler for the web_getticketpermissions method
 *
 */
public class TicketPermissionsHandler extends AbstractTicketListHandler<TicketPermissionsRequestData, TicketPermissionsResponseData>
{
    /** Command. */
    public static final String COMMAND = "web_getticketpermissions";

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return COMMAND;
    }

    // ---------------------- protected ----------------------

    /**
     * {@inheritDoc}
     */
    @Override
    protected TicketPermissionsResponseData handleRequest( HttpServletRequest request,
                                                           HttpServletResponse response,
                                                           TicketPermissionsRequestData input,
                                                           UserAccount currentUser )
            throws ClientMessageException, ServerDataException
    {
        int sessionId = SessionUtils.getIntSessionID( request );
        TicketDataConnector ticketDataConnector = ServerPluginManager.getInstance().getSingleInstance( TicketDataConnector.class );

        HashMap<Integer, TicketPermissionsInfo> ticketPermissionsInfos = new HashMap<>();
        // Ids whose ticket lookup returns null are left out of the map. A duplicate id simply
        // overwrites its own entry.
        for (int ticketId : input.getTicketIDs())
        {
            // The ticket is loaded without text, because only its permissions are needed.
            Ticket ticket = ticketDataConnector.getTicket( ContextType.enduser, ticketId, TicketDataConnector.TicketText.NONE );
            if (ticket != null)
            {
                // The lookup always uses the end-user context, while the permissions are computed
                // for the context type sent by the client.
                ticketPermissionsInfos.put( ticketId, ticketDataConnector.getTicketPermissionsInfo( ticket,
                                                                                                    sessionId,
                                                                                                    input.getContextType() ) );
            }
        }

        TicketPermissionsResponseData trd = new TicketPermissionsResponseData();
        trd.setTicketPermissionsInfos( ticketPermissionsInfos );

        return trd;
    }
}
