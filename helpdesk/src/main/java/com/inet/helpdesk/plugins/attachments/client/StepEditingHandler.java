/*
 * Collects the images embedded in a message editor and uploads any whose content is still pending,
 * tied to a ticket and step id. When a step is stored, it also sends the editor text for the
 * ticket or the step. stepCreation records the editor, the ticket-creation flag and the fetched
 * image list in fields. stepFinished reads those fields and then clears the list, so it needs a
 * prior stepCreation and does nothing without one. stepUpdate works only from its arguments and
 * the ticket's list handler, and ends by showing any errors gathered in the shared notifier.
 */
package com.inet.helpdesk.plugins.attachments.client;

import com.inet.editor.BaseEditor;
import com.inet.guilib.AsyncWorker;
import com.inet.helpdesk.core.ClientLogger;
import com.inet.helpdesk.core.PluginOperationFailedException;
import com.inet.helpdesk.core.control.PluginStepEditing;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.plugins.attachments.client.i18n.Msg;
import com.inet.helpdesk.plugins.attachments.client.util.AttachmentUtils;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentContent;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentsConnect;
import com.inet.helpdesk.rpc.JsonRpcClient;

import java.awt.Container;
import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * Handler for the editing of Attachment content as embedded content in the message editor
 *
 */
public class StepEditingHandler implements PluginStepEditing
{

    private ClientLogger logger;

    private AttachmentsConnect requestHandler;

    private ArrayList<AttachmentDescription> attachmentList;

    private boolean isTicketStep;

    private Msg msg;

    private BaseEditor lastEditor;

    private ErrorNotification notifier = new ErrorNotification();

    /**
     * Init
     *
     * @param rpcClient the RPCclient
     * @param logger the ClientLogger
     * @param msg the language resources
     */
    @Inject
    public StepEditingHandler( JsonRpcClient rpcClient, ClientLogger logger, Msg msg )
    {
        this.logger = logger;
        this.msg = msg;
        this.requestHandler = rpcClient.createRPCProxy( AttachmentsConnect.class );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stepCreation( BaseEditor textEditor, boolean isTicketCreationStep )
    {
        // Kept so that stepFinished can read the editor text after the uploads have been started.
        lastEditor = textEditor;
        isTicketStep = isTicketCreationStep;

        // If this returns null, the following stepFinished returns at once, and neither images nor
        // text are sent.
        attachmentList = AttachmentUtils.fetchEmbeddedImages( textEditor, null, null, logger, notifier );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stepFinished( int ticketId, int stepId, AsyncWorker<?, ?> executingWorker )
        throws PluginOperationFailedException
    {
        // The list is null when stepCreation never ran, when the fetch gave null, or when an
        // earlier stepFinished already cleared it.
        if( attachmentList == null )
        {
            return;
        }
        // This lookup may give null when no list handler exists for the ticket; only the reload
        // further down is then skipped.
        AttachmentListHandler handler =
            AttachmentListHandler.getListDataHandler( new Integer( ticketId ), AttachmentOwnerType.TicketAttachment );

        for( AttachmentDescription description : attachmentList )
        {
            // Only descriptions with pending content are uploaded, and setFilePath is applied to
            // each before sendDataForFile receives it.
            if( description.hasPendingContent() )
            {
                AttachmentUtils.setFilePath( description, ticketId, stepId );
                AttachmentContent content = description.getData();
                AttachmentUtils.sendDataForFile( description, requestHandler, logger, executingWorker, msg,
                                                 content.getImageData(), notifier );
            }
        }

        // Runs after every upload has been started, and before the list reload and the text send,
        // so those steps follow its return.
        AttachmentUtils.waitForFinished( attachmentList, msg );

        if( handler != null )
        {
            handler.reloadAttachmentList();
        }

        // The id depends on the flag: with isTicketStep true, ticketId 42 and stepId 7, the id
        // sent is 42; with the flag false it is 7.
        AttachmentUtils.sendText( requestHandler, lastEditor.getText(), isTicketStep ? ticketId : stepId, isTicketStep );

        // Clearing the list makes a repeated stepFinished without a new stepCreation return
        // immediately.
        attachmentList = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stepUpdate( BaseEditor textEditor, int ticketId, int stepId, boolean isTicketCreationStep,
                            AsyncWorker<?, ?> executingWorker )
        throws PluginOperationFailedException
    {
        AttachmentListHandler handler =
            AttachmentListHandler.getListDataHandler( new Integer( ticketId ), AttachmentOwnerType.TicketAttachment );

        // Without a handler for the ticket, nothing is fetched or uploaded and no notification is
        // shown.
        if( handler == null )
        {
            return;
        }

        // Unlike stepCreation, this call passes the handler's cached attachments to the fetch.
        ArrayList<AttachmentDescription> currentList =
            AttachmentUtils.fetchEmbeddedImages( textEditor, null, handler.getCachedAttachments(), logger, notifier );
        if( currentList != null )
        {
            for( AttachmentDescription description : currentList )
            {
                if( description.hasPendingContent() )
                {
                    AttachmentUtils.setFilePath( description, ticketId, stepId );
                    AttachmentContent.ImageEmbeddingData imageDat = description.getData().getImageData();
                    AttachmentUtils.sendDataForFile( description, requestHandler, logger, executingWorker, msg,
                                                     imageDat, notifier );
                }
            }

            AttachmentUtils.waitForFinished( currentList, msg );

            handler.reloadAttachmentList();
        }

        // Walks up the parents to the first showing container; if none is showing, or the one
        // found is not a JComponent, null is passed to checkAndShowNotification.
        Container comp = textEditor;
        while( comp != null && !comp.isShowing() )
        {
            comp = comp.getParent();
        }

        if( !( comp instanceof JComponent ) )
        {
            comp = null;
        }

        notifier.checkAndShowNotification( (JComponent)comp, msg );
    }
}
