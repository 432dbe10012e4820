package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.core.model.ticket.TicketPermissionsInfo;
import com.inet.helpdesk.core.utils.SessionUtils;
import com.inet.helpdesk.plugins.attachments.server.api.TicketAttachmentProvider;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescriptionList;
import com.inet.helpdesk.plugins.attachments.shared.BooleanMatcher;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketAttachmentRequestData;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketAttachmentResponseData;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.http.ClientMessageException;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * 
 * Handler for web_getticketattachment calls, used for finding the attachments of the given ticket. 
 * 
 */
public class TicketAttachmentHandler
    extends AbstractTicketListHandler<TicketAttachmentRequestData, TicketAttachmentResponseData>
{

    /**
     * Method name of this handler 
     */
    public static final String COMMAND = "web_getticketattachment";

    public TicketAttachmentHandler()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return COMMAND;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected TicketAttachmentResponseData handleRequest( HttpServletRequest request, HttpServletResponse response,
                                                     TicketAttachmentRequestData input, UserAccount currentUser )
        throws ClientMessageException, ServerDataException
    {
        final int ticketId = input.getTicketId();
        ArrayList<AttachmentDescription> attachments = null;

        // get the ticket data connector
        TicketDataConnector ticketDataConnector = ServerPluginManager.getInstance().getSingleInstance(
                                                                                                      TicketDataConnector.class );

        //  load the ticket with the given id
        Ticket ticket = ticketDataConnector.getTicket( ContextType.enduser, ticketId,
                                                       TicketDataConnector.TicketText.NONE );

        // check if ticket exist
        if( ticket == null )
        {
            throw new ClientMessageException(
                                             TicketListServerPlugin.PLUGIN_MSG.getMsg("error.ticket_does_not_exist"));
        }

        //get the permission info
        int sessionId = SessionUtils.getIntSessionID( request );
        TicketPermissionsInfo permissions = ticketDataConnector.getTicketPermissionsInfo(
                                                                                         ticket, sessionId,
                                                                                         ContextType.enduser );

        //check if user is allowed to see this
        if( !permissions.isReadable())
        {
            throw new ClientMessageException(
                                             TicketListServerPlugin.PLUGIN_MSG.getMsg("error.ticket_no_permission"));

        }

        ServerPluginManager spm = ServerPluginManager.getInstance();


        if (spm.isPluginLoaded( "attachments" ))
        {
            attachments = new ArrayList<>();
            // get attachments data connector
            TicketAttachmentProvider attachmentsProvider = spm.getSingleInstance( TicketAttachmentProvider.class );

            if( attachmentsProvider != null )
            {
                AttachmentDescriptionList providerAtts = attachmentsProvider.getAllTicketBundleAttachments( ticketId );
                if( providerAtts != null )
                {
                    attachments.addAll( providerAtts.getAttachments().getMatched( input.isShowEmbedded()
                                                                                          ? BooleanMatcher.ANY
                                                                                          : BooleanMatcher.ONLY_TRUE,
                                                                                  input.isShowEmbedded()
                                                                                          ? BooleanMatcher.ANY
                                                                                          : BooleanMatcher.ONLY_FALSE ) );
                }
            }
        }

        TicketAttachmentResponseData trd = new TicketAttachmentResponseData();
        // patch filepath
        if( attachments != null )
        {
            for( AttachmentDescription att : attachments )
            {
                att.setFilePath( att.getRESTfulFilePath() );
            }
        }
        
        trd.setAttachments( attachments );

        return trd;
    }

}
