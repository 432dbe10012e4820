/*
 * Applies an action chosen on a mobile client to a ticket and records the result as a new ticket
 * step. handleRequest loads the ticket, logs the session into it and resolves the requested action
 * id against the list built by TicketEditHandler.convertActionVOsToActionsWithUniqueMainIDs. It
 * then checks the due date rule and embeds each signature upload into the step text as an inline
 * image before creating the step. When attachments are present, the injected
 * TicketAttachmentManipulator receives all of them together with the new step id, so the step must
 * be created first.
 */
package com.inet.helpdesk.plugins.mobilerpc.handler;

import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.model.ticket.Action;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.core.ticketmanager.TicketActionChecker;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.utils.SessionUtils;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCLocalization;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCServerPlugin;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketEditActionRequestData;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.http.ClientMessageException;
import com.inet.lib.util.IOFunctions;
import com.inet.shared.http.upload.AttachmentType;

import java.awt.Font;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.Part;

/**
 * Creates the step for a ticket by applying an action
 *
 */
public class TicketEditActionHandler extends AbstractMobileRPCHandler<TicketEditActionRequestData, Void> {

    /**
     * the JSON RPC command
     */
    public static final String COMMAND = "mobile_getticketeditaction";

    /**
     * Used only after the step exists, because it needs the step id returned by
     * createStepByApplyingAction.
     */
    private TicketAttachmentManipulator adder;

    /**
     * Constructor
     *
     * @param mobileRPCServerPlugin
     * @param adder
     */
    public TicketEditActionHandler(MobileRPCServerPlugin mobileRPCServerPlugin, TicketAttachmentManipulator adder) {
        super(mobileRPCServerPlugin);
        this.adder = adder;
    }

    @Override
    public String getCommand() {
        return COMMAND;
    }
    
    @Override
    protected Void handleRequest(HttpServletRequest request, TicketEditActionRequestData input, MobileRPCLocalization localization)
            throws ClientMessageException, ServerDataException {

        int sessionId = SessionUtils.getIntSessionID(request);
        int ticketId = input.getTicketId();
        int actionId = input.getActionId();
        int effortInMinutes = input.getEffortInMinutes();
        Date dueDate = input.getDueDate();
        String bodyText = input.getDescription();

        //all requests to the ticketDetailsServer
        TicketDataConnector ticketDataConnector = mobileRPCServerPlugin.getTicketDataConnector();
        // The ticket is loaded only to confirm it still exists; no text is fetched.
        Ticket ticket = ticketDataConnector.getTicket(ContextType.supporter, ticketId, TicketDataConnector.TicketText.NONE);

        //if ticket does not exist anymore, cancel this request
        if (ticket == null) {
            throw new ClientMessageException(localization.getTranslation("error.ticket_does_not_exist"), true);
        }

        // The session is logged into the ticket before the action lookup, so this happens even
        // when the request is later rejected.
        ticketDataConnector.logIntoTicket(ticketId, sessionId);
        Action action = null;
        
        List<ActionVO> allPossibleActionsForTicket = getTicketActionChecker().getAllPossibleActionsForTicket(ticketId);
        // Ids in this list may be shifted by 10000 or more for actions that share a main id. The
        // client's actionId must therefore come from the same conversion: a second action sharing
        // id 5 is matched as 10005, not 5.
        List<Action> actions = TicketEditHandler.convertActionVOsToActionsWithUniqueMainIDs(ticketId, allPossibleActionsForTicket);
        action = actions.stream()
                .filter(a -> a.getId() == actionId)
                .findFirst()
                .orElse(null);

        // The possible actions are recomputed on every request, so an action the client saw
        // earlier may no longer be offered. The error text is chosen by the requested id: 2 gets
        // one message, 1 and -12 get another, and any other id gets the generic one.
        if (action == null) {
            if (actionId == 2) {
                throw new ClientMessageException(localization.getTranslation("error.ticket_can_not_be_finished_anymore"), true);
            } else if (actionId == 1 || actionId == -12) {
                throw new ClientMessageException(localization.getTranslation("error.ticket_can_not_be_edited_anymore"), true);
            } else {
                throw new ClientMessageException(localization.getTranslation("error.action_can_not_be_applied_anymore"), true);
            }
        }

        // parameter bit 2 requires a due date in the future
        if ((action.getParameters() & 2) > 0 && (dueDate == null || dueDate.before(new Date()))) {
            throw new ClientMessageException(localization.getTranslation("error.future_due_date_required"), true);
        }

        //we didn't check the ActionRights, becaus the the ticket wouldn't appear in the ticketlist, if the ticket would not be editable

        LargeContent[] attachments = input.getAttachments();
        // Only this branch inspects uploads; without attachments the description is passed through
        // unchanged.
        if(attachments!=null&&attachments.length>0){
            boolean isHtmlText = input.isHtmlContent();
            // The counter advances for every attachment, not only signatures, so a part name
            // follows the attachment's array position. A signature at index 2 is read from part
            // "attachment2".
            int attachmentNumber = 0;
            for(LargeContent largeContent : attachments){
                if(largeContent.getContentType() == AttachmentType.Signature){
                        Part f = null;
                        try{
                            // Failures from getPart are only logged here; f then stays null and
                            // the check below turns it into a client error.
                            f = request.getPart("attachment"+attachmentNumber);
                        }catch(IOException | ServletException e){
                            HDLogger.error(e);
                        }
                        if(f==null){
                            throw new ClientMessageException(localization.getTranslation("error.attachment_not_sent"), true);
                        }
                        // Plain text is converted to HTML at most once, because isHtmlText is set
                        // to true after the first embedded signature.
                        if(!isHtmlText){
                            bodyText = HtmlConverter.text2html(bodyText, new Font("Tahoma", Font.PLAIN, 14));
                        }
                        try(InputStream in = f.getInputStream()){
                            byte[] data = IOFunctions.readBytes(in);
                            String base64 = Base64.getEncoder().encodeToString(data);
                            // The uploaded bytes are always labelled as image/jpeg in the data
                            // URL.
                            String dataURL = "data:image/jpeg;base64,"+base64;
                            // An empty body becomes a new body element holding the image.
                            // Otherwise the image goes before every "</body>" occurrence, or is
                            // appended after a line break when no closing tag exists.
                            if(bodyText.length()==0)
                                bodyText = "<body><img src=\""+dataURL+"\"/></body>";
                            else if(bodyText.contains("</body>"))
                                bodyText = bodyText.replace("</body>", "<br/><img src=\""+dataURL+"\"/></body>");
                            else
                                bodyText = bodyText + "<br/><img src=\""+dataURL+"\"/>";
                        }catch(IOException e){
                            HDLogger.error(e);
                            // Only one level of cause is unwrapped, and its message becomes the
                            // client error text.
                            Throwable cause = e;
                            if(cause.getCause()!=null){
                                cause = cause.getCause();
                            }
                            throw new ClientMessageException(cause.getMessage(), true);
                        }
                        isHtmlText = true;
                }
                attachmentNumber++;
            }
            // The isHtmlText flag is true here if any signature was embedded, even when the client
            // sent plain text.
            int stepId = ticketDataConnector.createStepByApplyingAction(
                    ContextType.supporter,
                    ticketId, 
                    action, 
                    effortInMinutes, 
                    dueDate, 
                    bodyText, 
                    isHtmlText,
                    null, 
                    null);
            // The full attachments array is passed, including the signatures that were already
            // embedded into the step text.
            adder.addAttachmentsToTicketWithoutReaStep( request, localization, 
                    ticketId, stepId, 
                    attachments );
        }else{
            // Without attachments the client's text and HTML flag are used unchanged.
            ticketDataConnector.createStepByApplyingAction(
                    ContextType.supporter,
                    ticketId,
                    action, 
                    effortInMinutes, 
                    dueDate, 
                    bodyText, 
                    input.isHtmlContent(),
                    null, 
                    null);
        }
        return null;
        //Notice that the server response is done without sending any ticket information
        //the client has to wait for a new poll request to get the updated ticket.
    }

    /**
     * Protected, so a subclass can supply a different action checker.
     */
    protected TicketActionChecker getTicketActionChecker() {
        return TicketManager.getTicketActionChecker();
    }
    
}
