/*
 * Deletes one named attachment from a ticket step on request of a mobile client. handleRequest
 * loads the ticket in the supporter context to confirm it exists, then passes the ticket id, step
 * id and file name to the injected TicketAttachmentManipulator. Nothing is returned to the client
 * beyond the null Void result.
 */
package com.inet.helpdesk.plugins.mobilerpc.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCLocalization;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCServerPlugin;
import com.inet.helpdesk.plugins.mobilerpc.data.DeleteAttachmentRequestData;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.http.ClientMessageException;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Handler for deleting an attachment from a ticket.
 */
public class DeleteTicketAttachmentHandler extends AbstractMobileRPCHandler<DeleteAttachmentRequestData,Void> {

    public static final String COMMAND = "mobile_deleteticketattachmentaction";

    /**
     * Performs the actual removal. It is supplied by the constructor and never reassigned.
     */
    private final TicketAttachmentManipulator ticketAttachmentManipulator;

    /**
     * Initializes a new instance of this class.
     * @param mobileRPCServerPlugin the Mobile-RPC server plugin to retrieve server facilities from
     * @param manipulator the {@link TicketAttachmentManipulator} to delegate workload to
     */
    public DeleteTicketAttachmentHandler( MobileRPCServerPlugin mobileRPCServerPlugin, TicketAttachmentManipulator manipulator ) {
       super(mobileRPCServerPlugin);

       ticketAttachmentManipulator = manipulator;
    }

    public String getCommand() {
        return COMMAND;
    }

    @Override
    protected Void handleRequest( HttpServletRequest request, DeleteAttachmentRequestData input, MobileRPCLocalization localization ) throws ClientMessageException, ServerDataException {
        int ticketId = input.getTicketId();

        TicketDataConnector ticketDataConnector = mobileRPCServerPlugin.getTicketDataConnector();
        // The ticket is loaded without text only to test that it exists. A null result stops the
        // request with the translated ticket_does_not_exist message before anything is removed.
        Ticket ticket = ticketDataConnector.getTicket(ContextType.supporter, ticketId, TicketDataConnector.TicketText.NONE);

        // determine ticket existence
        if (ticket == null) {
            throw new ClientMessageException( localization.getTranslation("error.ticket_does_not_exist"), true );
        }

        // The attachment is identified by ticket id, step id and name, all taken from the request.
        ticketAttachmentManipulator.removeAttachmentFromTicket( input.getTicketId(), input.getStepId(), input.getName() );

        return null;
    }

}
