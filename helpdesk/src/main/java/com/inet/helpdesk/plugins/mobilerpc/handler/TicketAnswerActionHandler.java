/*
 * Posts an answer from a mobile client to a ticket. handleRequest loads the ticket in the
 * supporter context, logs the session into it and rejects the request when the ticket can no
 * longer be answered. It then passes the recipients, sender, subject, text, effort and additional
 * action id to TicketDataConnector.applyAnswer. When the attachments plugin is loaded,
 * createExtensionData collects the uploaded files from the multipart request and they reach
 * applyAnswer through the extension arguments. The handler returns no response data.
 */
package com.inet.helpdesk.plugins.mobilerpc.handler;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.core.model.ticket.TicketPermissionsInfo;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.utils.SessionUtils;
import com.inet.helpdesk.plugins.attachments.server.AttachmentsServerPlugin;
import com.inet.helpdesk.plugins.attachments.server.extensions.AddAttachmentsExtensionData;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCLocalization;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCServerPlugin;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketAnswerActionRequestData;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.http.ClientMessageException;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.Part;

/**
 * Handler for answering a customer of a ticket<br>
 * <br>
 * Handles the {@value TicketAnswerActionHandler#COMMAND} command through a request of type {@link TicketAnswerActionRequestData}.
 */
public class TicketAnswerActionHandler extends AbstractMobileRPCHandler<TicketAnswerActionRequestData, Void> {

    public final static String COMMAND = "mobile_getticketansweraction";

    private TicketAttachmentManipulator ticketAttachmentAdder ;

    public TicketAnswerActionHandler(MobileRPCServerPlugin mobileRPCServerPlugin, TicketAttachmentManipulator ticketAttachmentAdder) {
        super(mobileRPCServerPlugin);
        this.ticketAttachmentAdder = ticketAttachmentAdder ;
    }

    @Override
    public String getCommand() {
        return "mobile_getticketansweraction";
    }

    @Override
    protected Void handleRequest(HttpServletRequest request, TicketAnswerActionRequestData input,
                                           MobileRPCLocalization localization) throws ClientMessageException, ServerDataException {

        int sessionId = SessionUtils.getIntSessionID(request);
        int ticketId = input.getTicketId();
        int effortInMinutes = input.getEffortInMinutes();
        String description = input.getDescription();
        String receiversCC = input.getReceiversCC();
        String receiversTo = input.getReceiversTo();
        String sender = input.getSender();
        String subject = input.getSubject();
        TicketDataConnector ticketDataConnector = mobileRPCServerPlugin.getTicketDataConnector();


        Ticket ticket = ticketDataConnector.getTicket( ContextType.supporter, ticketId, TicketDataConnector.TicketText.NONE );
        // A missing ticket ends the request with a translated message before the session is logged
        // in or any answer is stored.
        if( ticket == null ) {
            throw new ClientMessageException( localization.getTranslation( "error.ticket_does_not_exist" ), true );
        }

        // now we can check for some values, because we have the ticket...
        ticketDataConnector.logIntoTicket( ticketId, sessionId );

        // Permissions are read after logging into the ticket, so the answerable check sees the
        // state after that login.
        TicketPermissionsInfo ticketPermissionsInfo = ticketDataConnector.getTicketPermissionsInfo( ticket, sessionId, ContextType.supporter );
        if (!ticketPermissionsInfo.isAnswerable()) {
            throw new ClientMessageException( localization.getTranslation( "error.ticket_can_not_be_answered_anymore" ), true );
        }

        ExtensionArguments extensionArgs = ExtensionArguments.create();
        // Uploaded files are attached only when the attachments plugin is loaded. Otherwise the
        // extension arguments stay empty and the multipart parts are not read.
        if( ServerPluginManager.getInstance().isPluginLoaded( "attachments" ) ) {
            try {
                extensionArgs.put( AttachmentsServerPlugin.EXTARG_ATTACHMENTS, createExtensionData(request, input) );
            } catch (ClientMessageException e) {
                // Client messages, such as the one for a missing upload part, pass through
                // unchanged. Any other failure is logged and turned into a client message carrying
                // the exception's message.
                throw e;
            } catch (Exception e) {
                HDLogger.error(e);
                throw new ClientMessageException( e.getMessage(), true );
            }
        }
        // Effort, additional action id and the address fields are passed on as read from the
        // request; this handler does not check them.
        ticketDataConnector.applyAnswer(ticketId, receiversTo, receiversCC, sender, subject, description, input.isHtmlContent(), effortInMinutes, input.getAdditionalActionId(), extensionArgs);
        return null ;
    }

    /**
     * Pairs each attachment description in the request with the multipart part named "attachment"
     * plus its index. With three descriptions, parts attachment0, attachment1 and attachment2 must
     * all be present, or a ClientMessageException is thrown. A null description array yields empty
     * extension data.
     */
    private AddAttachmentsExtensionData createExtensionData(HttpServletRequest request, TicketAnswerActionRequestData input) throws IOException, ServletException {
        List<LargeContent> attachmentsWithData = new ArrayList<>() ;
        int attNumber = 0 ;
        LargeContent[] attachmentsWithoutData = input.getAttachments();
        if (attachmentsWithoutData == null) return new AddAttachmentsExtensionData(attachmentsWithData) ;
        for (LargeContent attachmentWithoutData : attachmentsWithoutData) {
            Part f = request.getPart("attachment" + (attNumber++)) ;
            if (f == null) throw new ClientMessageException("Attachment not sent!", true) ;
            // The part's stream is opened each time getStream is called, not when the LargeContent
            // is built. A failure to open is logged and null is returned.
            LargeContent lc = new LargeContent( new LargeContent.InputStreamProvider() {

                @Override
                public InputStream getStream() {
                    try {
                        return f.getInputStream() ;
                    } catch (Exception e) {HDLogger.error(e); }
                    return null ;
                }

                @Override
                public long getSize() {
                    return f.getSize() ;
                }
            }) ;
            // Name, content type and modification time come from the client's description, while
            // content and size come from the uploaded part.
            lc.setContentType( attachmentWithoutData.getContentType() );
            lc.setLastModified( attachmentWithoutData.getLastModified() );
            lc.setName( attachmentWithoutData.getName() );
            attachmentsWithData.add(lc) ;
        }
        return new AddAttachmentsExtensionData(attachmentsWithData) ;
    }

}
