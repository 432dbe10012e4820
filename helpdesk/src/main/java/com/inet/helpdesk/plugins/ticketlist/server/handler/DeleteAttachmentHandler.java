/*
 * Deletes one ticket attachment identified by owner id, file name and step id. handleRequest wraps
 * these three values in a single AttachmentDescription and looks up the registered
 * TicketAttachmentProvider as a TicketAttachmentService. It then passes that service a one-element
 * list.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.attachments.server.AttachmentsServerPlugin;
import com.inet.helpdesk.plugins.attachments.server.TicketAttachmentService;
import com.inet.helpdesk.plugins.attachments.server.api.TicketAttachmentProvider;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.ticketlist.server.data.DeleteAttachmentRequestData;
import com.inet.http.ClientMessageException;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Handler to delete an attachment
 *
 */
public class DeleteAttachmentHandler extends AbstractTicketListHandler<DeleteAttachmentRequestData, Void>
{

    /**
     * @inheritDoc
     */
    @Override
    protected Void handleRequest( HttpServletRequest request, HttpServletResponse response,
                                  DeleteAttachmentRequestData input, UserAccount currentUser )
                                          throws ClientMessageException, ServerDataException
    {

        List<AttachmentDescription> attachmentstoDelete = new ArrayList<>();

        // Only these three values are set on the description; the deletion service must locate the
        // attachment from them alone.
        AttachmentDescription attachmentDescription = new AttachmentDescription();
        attachmentDescription.setOwnerId( input.getOwnerId() );
        attachmentDescription.setFileName( input.getFileName() );
        attachmentDescription.setStepId( input.getStepId() );
        attachmentstoDelete.add( attachmentDescription );

        // The cast requires that the single registered provider is a TicketAttachmentService; any
        // other implementation throws ClassCastException here.
        TicketAttachmentService attachmentService =
                        (TicketAttachmentService)ServerPluginManager.getInstance()
                                        .getSingleInstance( TicketAttachmentProvider.class );

        try
        {
            attachmentService.deleteAttachments( attachmentstoDelete );
        }
        catch( IOException e )
        {
            // I/O failures are logged on the attachments plugin logger and rethrown as
            // ServerDataException rather than as a client message.
            AttachmentsServerPlugin.LOGGER.error( e );
            throw new ServerDataException( e );
        }

        // The response type is Void, so success is shown by returning null without an exception.
        return null;
    }

    /**
     * @inheritDoc
     */
    @Override
    public String getMethodName()
    {
        return "ticketlist.deleteattachment";
    }

}
