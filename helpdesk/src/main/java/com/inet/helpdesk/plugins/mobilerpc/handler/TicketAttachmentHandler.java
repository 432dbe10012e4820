/*
 * Adds uploaded files to an existing ticket for a mobile client. handleRequest checks that the
 * ticket exists in the supporter context and throws a translated ClientMessageException if it does
 * not. It then hands the attachment descriptions and the request to the shared
 * TicketAttachmentManipulator, which reads the uploaded parts and stores them. The handler returns
 * no data.
 */
package com.inet.helpdesk.plugins.mobilerpc.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCLocalization;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCServerPlugin;
import com.inet.helpdesk.plugins.mobilerpc.data.AttachmentRequestData;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.http.ClientMessageException;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Handler for adding attachments<br>
 * <br>
 * Handles the {@value TicketAttachmentHandler#COMMAND} command.
 *
 * There is no response to this request.
 *
 */
public class TicketAttachmentHandler extends AbstractMobileRPCHandler<AttachmentRequestData, Void> {

    /**
     * The command this handler should be used for
     */
    public final static String COMMAND ="mobile_ticketattachmentaction";

    /**
     * Helper supplied by the constructor that reads the uploaded parts and stores them as ticket
     * attachments.
     */
    private final TicketAttachmentManipulator ticketAttachmentAdder;

    public TicketAttachmentHandler(MobileRPCServerPlugin mobileRPCServerPlugin, TicketAttachmentManipulator adder) {
        super(mobileRPCServerPlugin);
        this.ticketAttachmentAdder = adder;
    }

    /**
     * Get the command this handler is responsible for.
     *
     * @return a String that identifies this handler
     */
    public String getCommand() {
        return COMMAND;
    }

    @Override
    protected Void handleRequest(HttpServletRequest request, AttachmentRequestData addAttachmentRequestData, MobileRPCLocalization localization )
            throws ClientMessageException, ServerDataException {

        int ticketId = addAttachmentRequestData.getTicketId();

        TicketDataConnector ticketDataConnector = mobileRPCServerPlugin.getTicketDataConnector();

        // The ticket is loaded only to confirm that it exists; no permission check or login into
        // the ticket happens in this handler.
        Ticket ticket = ticketDataConnector.getTicket(ContextType.supporter, ticketId, TicketDataConnector.TicketText.NONE );

        if( ticket != null ) {

            LargeContent[] attachments = addAttachmentRequestData.getAttachments();

            // A null attachment array does nothing. This matters because the manipulator sizes its
            // list from the array and needs it to be non-null.
            if( attachments != null ) {
                ticketAttachmentAdder.addAttachmentsManuallyToTicket( request, localization, ticketId, attachments );
            }

        } else {
            throw new ClientMessageException( localization.getTranslation( "error.ticket_does_not_exist" ), true );
        }

        return null;
    }

}
