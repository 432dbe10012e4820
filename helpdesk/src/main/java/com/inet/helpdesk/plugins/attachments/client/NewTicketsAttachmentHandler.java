/*
 * Collects the attachments and editor-embedded images of a ticket or step being created, and
 * uploads them once the server has given the ticket and step ids. stepCreation builds the pending
 * list from the editor. stepFinished and stepUpdate both run executeStepFinished, which stamps
 * each entry with the ids, sends pending contents, waits for the uploads and then sends the editor
 * text when images were embedded. The contentSent flag stops a second call from resending a list
 * until the flag is reset. emailSendExecution instead adds the embedded images as parameters of an
 * outgoing email.
 */
package com.inet.helpdesk.plugins.attachments.client;

import com.inet.editor.BaseEditor;
import com.inet.guilib.AsyncWorker;
import com.inet.helpdesk.core.ClientLogger;
import com.inet.helpdesk.core.PluginOperationFailedException;
import com.inet.helpdesk.core.components.DisplayableItem;
import com.inet.helpdesk.core.control.PluginEmailContentHandler;
import com.inet.helpdesk.core.provider.ContextBinding;
import com.inet.helpdesk.core.provider.DirectoryDataProvider;
import com.inet.helpdesk.core.provider.HelpdeskComponentProvider;
import com.inet.helpdesk.core.provider.SessionDataProvider;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.plugins.attachments.client.gui.AttachmentFilter;
import com.inet.helpdesk.plugins.attachments.client.i18n.Msg;
import com.inet.helpdesk.plugins.attachments.client.util.AttachmentUtils;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentContent;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.rpc.JsonRpcClient;
import com.inet.helpdesk.shared.model.general.ContextType;

import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

/**
 * Handles the attachments of a new ticket in the creation process.
 *
 * @see AttachmentListHandler
 */
public class NewTicketsAttachmentHandler extends AddAttachmentHandler implements PluginEmailContentHandler
{

    /**
     * Set by stepCreation or stepUpdate; when true the editor text is sent under the ticket id,
     * otherwise under the step id.
     */
    private boolean isTicketText = false;

    /**
     * Set while a list is being sent. It is reset after cleanup on the event thread, or at once
     * when no cleanup is requested.
     */
    private boolean contentSent = false;

    @Inject
    public NewTicketsAttachmentHandler( JsonRpcClient rpcClient, Msg msg, ClientLogger logger, SessionDataProvider sessionDataProvider,
                                        HelpdeskComponentProvider componentProvider, DirectoryDataProvider directoryData,
                                        ContextBinding eUrlGenerator, OpenEditsSupervisor supervisor, AttachmentFilter filter )
    {
        super( rpcClient, msg, logger, sessionDataProvider, componentProvider, directoryData, eUrlGenerator, supervisor, filter );
    }

    public boolean checkData()
    {
        return false;
    }

    public void checkDisplayedItems( ArrayList<DisplayableItem> diasplayableList )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stepCreation( BaseEditor textEditor, boolean isTicketCreationStep )
    {
        // The list built from the editor and all ticket attachments replaces the adding list that
        // executeStepFinished uploads later.
        ArrayList<AttachmentDescription> attachmentList = fetchNewAttachmentsAndEmbeddedImages( textEditor,
                                                                                                getAllTicketAttachments() );
        setAddingList( attachmentList );
        isTicketText = isTicketCreationStep;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stepFinished( final int ticketId, final int stepId, AsyncWorker<?, ?> worker ) throws PluginOperationFailedException
    {
        // clear=true, so cleanup runs on the event thread after the uploads.
        executeStepFinished( ticketId, stepId, worker, true );
        // Errors collected by the notifier during the upload are shown together once it has
        // finished.
        getErrorNotifier().checkAndShowNotification( getComponent(), getLanguageResources() );
    }

    private void executeStepFinished( final int ticketId, final int stepId, AsyncWorker<?, ?> worker, boolean clear )
            throws PluginOperationFailedException
    {
        // The superclass step handling runs before the adding list is read.
        super.stepFinished( ticketId, stepId, worker );
        ArrayList<AttachmentDescription> currentList = getAddingList();
        // A null list is skipped. The flag is set before the loop, so a reentrant call returns
        // without resending.
        if( currentList != null && !contentSent )
        {
            contentSent = true;
            BaseEditor imagesEditor = null;
            for( final AttachmentDescription description : currentList )
            {
                // The ids exist only after the ticket and step were created, so they are assigned
                // here rather than when the list is built.
                description.setStepId( stepId );
                description.setOwnerId( ticketId );
                // Entries without pending content are marked FAILED instead of being sent.
                if( description.hasPendingContent() )
                {
                    final AttachmentContent content = description.getData();
                    final AttachmentContent.ImageEmbeddingData imageDat = content.getImageData();
                    AttachmentUtils.sendDataForFile( description, getRequestHandler(), getLogger(), worker, getLanguageResources(),
                                                     imageDat, getErrorNotifier() );

                    if( imageDat != null )
                    {
                        // When several entries carry image data, the last non-null editor wins and
                        // its text is sent below.
                        imagesEditor = imageDat.getEditor();
                    }
                }
                else
                {
                    description.getData().setState( AttachmentContent.STATE.FAILED );
                }
            }

            // Blocks until the list's uploads are done, so the text is sent only after them.
            AttachmentUtils.waitForFinished( currentList, getLanguageResources() );
            if( imagesEditor != null )
            {
                // Example: with ticketId 42 and stepId 7, a ticket creation step sends the text
                // for 42, any other step for 7.
                AttachmentUtils.sendText( getRequestHandler(), imagesEditor.getText(), isTicketText ? ticketId : stepId,
                                          isTicketText );
            }
            if( clear )
            {
                // Until this runs on the event dispatch thread, contentSent stays true and further
                // calls skip the list.
                SwingUtilities.invokeLater( new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            cleanup();
                            contentSent = false;
                        }
                        catch( Exception e )
                        {
                            // If cleanup throws, the error is logged and contentSent stays true.
                            getLogger().error( e, "AttachmentTextChange" );
                        }
                    }
                } );
            }
            else
            {
                // On the update path there is no cleanup, so the flag is reset right away.
                contentSent = false;
            }
        }
    }

    @Override
    public void setCurrentKey( Integer key )
    {
        super.setCurrentKey( key );
        // Switching the key discards the previous key's pending state.
        cleanup();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stepUpdate( BaseEditor textEditor, final int orderKey, final int stepKey, boolean isTicketCreationStep,
                            AsyncWorker<?, ?> asyncWorker ) throws PluginOperationFailedException
    {
        isTicketText = isTicketCreationStep;
        // On update only images embedded in the editor are collected, not separately added files.
        ArrayList<AttachmentDescription> attachmentList = AttachmentUtils.fetchEmbeddedImages( textEditor, null, null,
                                                                                               getLogger(), getErrorNotifier() );
        setAddingList( attachmentList );
        // clear=false: instead of cleanup, the list is emptied below.
        executeStepFinished( orderKey, stepKey, asyncWorker, false );
        getErrorNotifier().checkAndShowNotification( getComponent(), getLanguageResources() );

        if( attachmentList != null )
        {
            // This is the same object as the adding list, so clearing it also empties that list.
            attachmentList.clear();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void emailSendExecution( BaseEditor textEditor, ArrayList<Object[]> optionalSendParameters, AsyncWorker<?, ?> worker )
            throws PluginOperationFailedException
    {
        ArrayList<AttachmentDescription> attachmentList = AttachmentUtils.fetchEmbeddedImages( textEditor, null, null,
                                                                                               getLogger(), getErrorNotifier() );
        if( attachmentList != null )
        {
            // A count entry comes first, then two entries per image indexed from 0. For example, 2
            // images add "Anlagen"=2, Attachment0, Filename0, Attachment1 and Filename1.
            optionalSendParameters.add( new Object[]{ "Anlagen", Integer.valueOf( attachmentList.size() ) } );
            for( int i = 0; i < attachmentList.size(); i++ )
            {
                AttachmentDescription description = attachmentList.get( i );
                optionalSendParameters.add( new Object[]{ "Attachment" + i, description.getFilePath() } );
                optionalSendParameters.add( new Object[]{ "Filename" + i, description.getFileName() } );
            }
        }
        getErrorNotifier().checkAndShowNotification( getComponent(), getLanguageResources() );
    }

    @Override
    public boolean canImport( DataFlavor nFlavor )
    {
        // Any data flavor is accepted for import.
        return true;
    }

    @Override
    public ContextType getContextType()
    {
        return ContextType.enduser;
    }

    @Override
    public AttachmentOwnerType getAttachmentType()
    {
        return AttachmentOwnerType.TicketAttachment;
    }

}
