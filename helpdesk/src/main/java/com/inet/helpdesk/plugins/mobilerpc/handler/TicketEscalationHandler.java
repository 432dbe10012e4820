/*
 * Moves a ticket to another resource, then re-reads it and adjusts the session's login on the
 * ticket to match the permissions it has afterwards.
 */
package com.inet.helpdesk.plugins.mobilerpc.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.core.model.ticket.TicketPermissionsInfo;
import com.inet.helpdesk.core.utils.SessionUtils;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCLocalization;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCServerPlugin;
import com.inet.helpdesk.plugins.mobilerpc.data.EscalationRequestData;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.http.ClientMessageException;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Escalates a ticket to a new resource.
 *
 */
public class TicketEscalationHandler extends AbstractMobileRPCHandler<EscalationRequestData, Void> {

    /**
     * the JSON RPC command 
     */
    public final static String COMMAND = "mobile_escalation";

    /**
     * Constructor
     *
     * @param mobileRPCServerPlugin
     */
    public TicketEscalationHandler(MobileRPCServerPlugin mobileRPCServerPlugin) {
        super(mobileRPCServerPlugin);
    }

    @Override
    public String getCommand() {
        return COMMAND;
    }

    @Override
    protected Void handleRequest(HttpServletRequest request, EscalationRequestData input, MobileRPCLocalization localization) throws ClientMessageException, ServerDataException {
        int ticketId = input.getTicketId();
        int newResource = input.getResourceId();

        //all requests to the ticketDetailsServer
        TicketDataConnector ticketDataConnector = mobileRPCServerPlugin.getTicketDataConnector();
        Ticket ticket = ticketDataConnector.getTicket(ContextType.supporter, ticketId, TicketDataConnector.TicketText.NONE);

        //if ticket does not exist anymore, cancel this request
        if (ticket == null) {
            // A missing ticket stops the request before any escalation is attempted.
            throw new ClientMessageException(localization.getTranslation("error.ticket_does_not_exist"), true);
        }

        ticketDataConnector.escalateTicket(ticketId, newResource);

        // A fresh read is needed because the permissions below must reflect the new resource, not
        // the state before escalation.
        ticket = ticketDataConnector.getTicket(ContextType.supporter, ticketId, TicketDataConnector.TicketText.NONE); //fetch updated ticket

        int sessionId = SessionUtils.getIntSessionID(request);
        TicketPermissionsInfo newPermissions = ticketDataConnector.getTicketPermissionsInfo(ticket, sessionId, ContextType.supporter);
        // If the session can no longer edit the ticket, it is logged out through an empty id
        // array. It logs back in only when it can still read the ticket, and otherwise stays
        // logged out.
        if (!newPermissions.isEditable()) {
            ticketDataConnector.logOutFromTicket(sessionId, new int[0]);
            if (newPermissions.isReadable()) {
                ticketDataConnector.logIntoTicket(ticketId, sessionId); //relogin
            }
        }
        // No ticket data is returned to the client.
        return null;
    }
    
}
