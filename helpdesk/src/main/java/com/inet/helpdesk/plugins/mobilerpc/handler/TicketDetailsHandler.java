/*
 * Serves the mobile ticket-details command by loading a ticket in supporter context, reading the
 * caller's permissions, logging the session into a readable ticket and then reading the
 * permissions again. The first time a client opens a ticket with edit or finish rights, a status
 * of 100 or 101 is moved to 103 without mail, and the ticket is reloaded. The steps and the full
 * ticket are sent only when the client's version is -1 or differs from the server's. Link and HTML
 * fixes are applied to the last step's content and to the preview field. Each request also makes
 * sure that a shared daemon timer is running to check for invalidated sessions.
 */
package com.inet.helpdesk.plugins.mobilerpc.handler;

import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.data.ServerDataConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.model.ticket.ReaStep;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.core.model.ticket.TicketPermissionsInfo;
import com.inet.helpdesk.core.utils.SessionUtils;
import com.inet.helpdesk.plugins.attachments.server.api.TicketAttachmentProvider;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescriptionList;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCLocalization;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCServerPlugin;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketDetailsRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketDetailsResponseData;
import com.inet.helpdesk.shared.model.DataField;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.shared.model.user.User;
import com.inet.helpdesk.usersandgroups.UserModelConverter;
import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Response to an mobile_getticketdetails request
 *
 */
public class TicketDetailsHandler extends AbstractMobileRPCHandler<TicketDetailsRequestData, TicketDetailsResponseData> {

    /**
     * the JSON RPC command
     */
    public static final String COMMAND = "mobile_getticketdetails";

    /**
     * means that the mailing request is a cancel so no need to send a mail out
     */
    public static final int NO_MAILING_ACTION = 0;
    
    /**
     * The single {@link Timer} for the session check of the mobile app.
     */
    private Timer sessionTimer;
    
    /**
     * Looked up lazily in getAttachments and then cached; while no provider is registered it stays
     * null, so the lookup is repeated on every call.
     */
    private TicketAttachmentProvider attachmentsProvider;

    /**
     * Constructor
     *
     * @param mobileRPCServerPlugin
     */
    public TicketDetailsHandler(MobileRPCServerPlugin mobileRPCServerPlugin) {
        super(mobileRPCServerPlugin);
    }

    @Override
    public String getCommand() {
        return COMMAND;
    }
    
    /**
     * Returns null when there is no provider, an empty list when the provider has nothing for the
     * ticket, and otherwise a new list holding the provider's supporter-context attachments.
     */
    private ArrayList<AttachmentDescription> getAttachments(int ticketID) {
        if (attachmentsProvider == null) {
            attachmentsProvider = ServerPluginManager.getInstance().getSingleInstance(TicketAttachmentProvider.class);
        }
        if (attachmentsProvider == null) {
            return null;
        }
        ArrayList<AttachmentDescription> atts = new ArrayList<AttachmentDescription>();
        AttachmentDescriptionList providerAtts = attachmentsProvider.getAttachmentsForTicket(ticketID, ContextType.supporter);
        if (providerAtts != null) {
            atts.addAll(providerAtts.getAttachments().getAll());
        }
        return atts;
    }

    @Override
    protected TicketDetailsResponseData handleRequest(HttpServletRequest request, TicketDetailsRequestData input, MobileRPCLocalization localization)
            throws ClientMessageException, ServerDataException {

        int sessionId = SessionUtils.getIntSessionID(request);
        int ticketId = input.getTicketId();
        int clientLastTicketVersion = input.getLastTicketVersion();

        //all requests to the ticketDetailsServer
        TicketDataConnector ticketDataConnector = mobileRPCServerPlugin.getTicketDataConnector();

        // A ticket that does not exist ends the request with a client message, before any
        // permissions or status change are touched.
        Ticket ticket = ticketDataConnector.getTicket(ContextType.supporter, ticketId, TicketDataConnector.TicketText.LASTSTEP);
        if (ticket == null) {
            throw new ClientMessageException(localization.getTranslation("error.ticket_does_not_exist"), true);
        }
        TicketPermissionsInfo permissions = ticketDataConnector.getTicketPermissionsInfo(ticket, sessionId, ContextType.supporter);

        if (permissions.isReadable()) {
            ticketDataConnector.logIntoTicket(ticketId, sessionId);
            //because the permisions may have changed, request them again
            permissions = ticketDataConnector.getTicketPermissionsInfo(ticket, sessionId, ContextType.supporter);
        }

        // resources and users in ticket
        ArrayList<UserAccount> usersInTicketIds = ticketDataConnector.getUsersInTicket(ticketId);
        // Each participant account is converted to the shared User model for the response, keeping
        // the connector's order.
        ArrayList<User> usersInTicket = new ArrayList<User>();
        for (UserAccount account : usersInTicketIds) {
            User userInfoById = UserModelConverter.convertUserAccount(account);
            usersInTicket.add(userInfoById);
        }
        
        boolean ticketRequired = false;
        //if the user has just clicked on the ticket, set all new and exported tickets to in processing.
        int statusId = (Integer)ticket.getValue(Field.TICKETDATA_STATUSID, Integer.class);
        // A last version of -1 marks the client's first load. For example, status 101 with
        // editable permissions becomes 103, and no mail is sent.
        if (clientLastTicketVersion == -1 && (permissions.isEditable() || permissions.isFinishable()) && (statusId == 100/*submitted*/ || statusId == 101/*exported*/)) {
            statusId = 103/*processed*/;
            ticket.setData(Field.TICKETDATA_STATUSID, statusId);
            ticketDataConnector.changeTicketStatus(ticketId, statusId, NO_MAILING_ACTION, TicketDataConnector.MailNotification.NEVER);
            ticketRequired = true;
            // Reloading picks up the stored status change and the new version, so the response
            // does not carry stale data.
            ticket = ticketDataConnector.getTicket(ContextType.supporter, ticketId, TicketDataConnector.TicketText.LASTSTEP);
        }

        //we only send ticket infos, if the ticket has been changed on the server
        List<ReaStep> reaSteps = null;
        // For example, client version 5 and server version 6 load the steps and send the ticket.
        // Equal versions leave reaSteps null and omit the ticket unless the status was just
        // changed.
        if (clientLastTicketVersion == -1 || clientLastTicketVersion != ticket.getVersion() ) {
            reaSteps = ticketDataConnector.getReaSteps(ContextType.supporter, ticketId);
            ticketRequired = true;
        }
        //fix the lastest rea content to display
        if (reaSteps != null && reaSteps.size() > 0) {
            // Only the newest step has its content fetched and rewritten; the other steps are sent
            // as getReaSteps returned them.
            ReaStep reaStep = reaSteps.get(reaSteps.size() - 1);
            String content = ticketDataConnector.getReaStepContent(reaStep.getReaStepId());
            if (content != null) {
                //Attachments are stored to Attachments_N directory and pictures are placed in Attachments
                content = content.replace("\"/Attachments_", "\"images/Attachments_");
                // For example, "/Attachments_3 becomes "images/Attachments_3 and "Attachments/x
                // becomes "../Attachments/x. HTML inlining then runs on the rewritten links.
                content = content.replace("\"Attachments/", "\"../Attachments/");
                if (reaStep.isHtmlContent()) {
                    content = HtmlConverter.html2inlinedHtml(content, false);
                }
            }
            // A null content result is still set on the step.
            reaStep.setContent(content);
        }   
        //fix the lastest preview to display
        for (DataField field : ticket.getData()) {
        	// Only the first preview field is rewritten. Its value is replaced with the JSON
        	// string form of the fixed content, and the loop stops after it even when the content
        	// is null.
        	if (field.getField() == Field.TICKETDATA_PREVIEW) {
        		String content = field.getValue(String.class);
        		if (content != null) {
        			//Attachments are stored to Attachments_N directory and pictures are placed in Attachments
        			content = content.replace("\"/Attachments_", "\"images/Attachments_");
        			content = content.replace("\"Attachments/", "\"../Attachments/");
        			if (ticket.isHtmlContent()) {
        				content = HtmlConverter.html2inlinedHtml(content, false);
        			}
            		field.setJsonValue(new Json().toJson(content));
        		}
        		break;
        	}
        }         

        ArrayList<AttachmentDescription> attachments = getAttachments(ticketId);

        // Permissions, users and attachments are always sent, while the ticket itself goes out
        // only when it changed or this is a first load.
        TicketDetailsResponseData tdrd = new TicketDetailsResponseData(
                ticketRequired ? ticket : null, 
                permissions, 
                usersInTicket, 
                reaSteps,
                attachments);
        
        // The session timer starts with the first request that gets this far, not when the handler
        // is constructed.
        checkSessionTimer();
        
        return tdrd;
    }

    /**
     * Look for an invalid session from the mobile app
     */
    private synchronized void checkSessionTimer() {
        // The synchronized method and the null check keep this to one timer per handler. The
        // thread is a daemon, so it does not keep the JVM alive, and its first check runs after 10
        // seconds, then every 10 seconds.
        if (sessionTimer == null) {
            sessionTimer = new Timer("HD Mobile Session Timer", true);
            sessionTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    ServerDataConnector serverDataConnector = mobileRPCServerPlugin.getServerDataConnector();
                    serverDataConnector.checkForInvalidatedSessions();
                }
            }, 10000, 10000);
        }
    }
    
}
