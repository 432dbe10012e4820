package com.inet.helpdesk.plugins.attachments.client;

import com.inet.editor.BaseEditor;
import com.inet.guilib.AsyncWorker;
import com.inet.helpdesk.core.ClientLogger;
import com.inet.helpdesk.core.PluginOperationFailedException;
import com.inet.helpdesk.core.control.AdditionalComponentHandler;
import com.inet.helpdesk.core.control.PluginStepEditing;
import com.inet.helpdesk.core.provider.ContextBinding;
import com.inet.helpdesk.core.provider.DirectoryDataProvider;
import com.inet.helpdesk.core.provider.HelpdeskComponentProvider;
import com.inet.helpdesk.core.provider.SessionDataProvider;
import com.inet.helpdesk.plugins.attachments.client.gui.AddAttachmentsPanel;
import com.inet.helpdesk.plugins.attachments.client.gui.AttachmentFilter;
import com.inet.helpdesk.plugins.attachments.client.i18n.Msg;
import com.inet.helpdesk.plugins.attachments.client.transfer.FileTransferHandler;
import com.inet.helpdesk.plugins.attachments.client.util.AttachmentUtils;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentContent;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentsConnect;
import com.inet.helpdesk.rpc.JsonRpcClient;
import com.inet.html.InetHtmlDocument;
import com.inet.html.InetHtmlTransferHandler;
import com.inet.html.handler.PasteFileHandler;

import java.io.File;
import java.util.ArrayList;

import javax.swing.text.Document;

/**
 * ClientAddon for the creation and editing of attachments. This allows to add
 * and remove new attachments which are not yet saved on the server database.
 */
public abstract class AddAttachmentHandler extends AttachmentHandlerBase implements PluginStepEditing, AdditionalComponentHandler, PasteFileHandler
{
    /**
     * The displayed files panel.
     */
    private AddAttachmentsPanel attPanel;

    /**
     * List of all stored ticket attachments.
     */
    private ArrayList<AttachmentDescription> ticketAttachments;

    /**
     * The current ticket key.
     */
    private Integer currentKey;

    /**
     * The current saved attachments list.
     */
    private ArrayList<AttachmentDescription> currentAddingList;

    private ErrorNotification notifier;

    /**
     * Constructor of the ClientAddon to add attachments to a ticket creation.
     *
     * @param rpcClient The jsonRPC connector to the server
     * @param msg The language resources
     * @param logger The client logger
     * @param sessionDataProvider Data provider for session data
     * @param componentProvider the helpdesk internal component provider
     * @param directoryData Data provider for directory data
     * @param urlGenerator The context URL generator for the current
     *            configuration
     * @param editSupervisor Task executing editors
     * @param filter Filter for the attachments list
     */
    public AddAttachmentHandler( JsonRpcClient rpcClient, Msg msg, ClientLogger logger, SessionDataProvider sessionDataProvider, HelpdeskComponentProvider componentProvider, DirectoryDataProvider directoryData, ContextBinding urlGenerator, OpenEditsSupervisor editSupervisor, AttachmentFilter filter )
    {
        // The RPC proxy and the session id are taken once here and kept for the lifetime of this
        // handler.
        super( componentProvider, msg, logger, directoryData, (AttachmentsConnect)rpcClient.createRPCProxy( AttachmentsConnect.class ), urlGenerator, sessionDataProvider.getSessionID(), editSupervisor, filter );
        notifier = new ErrorNotification();
        // This is an overridable method called from the constructor, so an override runs before
        // the subclass's own fields are initialized. The notifier is assigned just before, so
        // getErrorNotifier() already returns it during panel creation.
        this.attPanel = createAttachmentsPanel();
    }

    protected AddAttachmentsPanel createAttachmentsPanel()
    {
        AddAttachmentsPanel attPanel = new AddAttachmentsPanel( this );
        // The transfer handler receives both this handler and the panel. It is installed before
        // the panel becomes the display component.
        attPanel.init( new FileTransferHandler( this, attPanel ) );
        setDisplayComponent( attPanel );
        return attPanel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addAttachmentsToDisplayComponent( ArrayList<File> files )
    {
        // All files are collected first so the panel receives them in a single addAttachments
        // call. An empty file list still passes an empty list.
        ArrayList<AttachmentDescription> newAttachments = new ArrayList<AttachmentDescription>();

        for( File file : files )
        {
            AttachmentContent content = new AttachmentContent( file );
            newAttachments.add( AttachmentUtils.createDescriptionFromData( content ) );
        }
        this.attPanel.addAttachments( newAttachments );
    }

    /**
     * Check if the displayed information can be used as a modification of the
     * actual data. If not this content is readonly.
     *
     * @return true if this content can be edited.
     */
    @Override
    public boolean isEditableContent()
    {
        // Editability follows the panel's enabled state, so disabling the panel makes this content
        // read-only.
        return attPanel.isEnabled();
    }

    /**
     * Returns current attachments of the panel.
     *
     * @return the attachments
     */
    @Override
    public ArrayList<AttachmentDescription> getAttachments()
    {
        return this.attPanel.getAttachments();
    }

    /**
     * Returns the displayed component.
     *
     * @return Attachments panel to display attachments in context.
     */
    @Override
    public AddAttachmentsPanel getComponent()
    {
        return attPanel;
    }

    /**
     * @see com.inet.html.handler.PasteFileHandler#handlePaste(File,
     *      Document)
     */
    public boolean handlePaste( File file, Document doc )
    {
        try
        {
            // Missing, directory or unreadable files are rejected with false before any attachment
            // is built.
            if( file == null || !file.exists() || file.isDirectory() || !file.canRead() )
            {
                return false;
            }
            // image should be inserted into the document
            String fileName = file.getName().toLowerCase();
            int dotIndex = fileName.lastIndexOf( '.' );
            // Only file names with a dot after the first character count as having an extension,
            // so ".png" or "readme" skip this check. The check applies only to InetHtmlDocument
            // targets.
            if( dotIndex > 0 && doc instanceof InetHtmlDocument )
            {
                String extension = fileName.substring( dotIndex + 1 );
                if( InetHtmlTransferHandler.IMAGE_TYPES.contains( extension ) )
                {
                    // Returning false leaves image files to the editor's own paste handling so
                    // they can be inserted into the document rather than listed as attachments.
                    // The name was lowercased first, so "PHOTO.PNG" is matched as "png".
                    return false;
                }
            }

            ArrayList<AttachmentDescription> newAttachments = new ArrayList<AttachmentDescription>();
            AttachmentContent content = new AttachmentContent( file );
            newAttachments.add( AttachmentUtils.createDescriptionFromData( content ) );

            this.attPanel.addAttachments( newAttachments );
        }
        catch( Exception ex )
        {
            // Failures while reading or adding the file are logged and the paste is reported as
            // not handled.
            getLogger().log( ex, "AddAttachmentHandler", 16 );
            return false;
        }
        return true;
    }

    /**
     * Clears the displayed attachments panel.
     */
    public void cleanup()
    {
        this.attPanel.clear();
    }

    /**
     * Loads data for currently displayed ticket.
     *
     * @return list of attachments.
     */
    public ArrayList<AttachmentDescription> getAllTicketAttachments()
    {
        // load attachments
        if( currentKey == null || currentKey < 1 )
        {
            // The result is null, not an empty list, when no key is set or the key is below 1.
            return null;
        }

        AttachmentListHandler handler = AttachmentListHandler.getListDataHandler( currentKey, AttachmentOwnerType.TicketAttachment );
        // Without a handler for the key, the previously loaded list is returned unchanged, which
        // may belong to an earlier key or still be null.
        if( handler != null )
        {
            ticketAttachments = handler.getCachedAttachmentsWithoutDuplicates();
        }
        return this.ticketAttachments;
    }

    /**
     * Sets the ticket key to identify the modified ticket. This is important if
     * an editing of the ticket is being done.
     *
     * @param key the current ticket key.
     */
    public void setCurrentKey( Integer key )
    {
        this.currentKey = key;
    }

    /**
     * Fetches the saved attachments and embedded images.
     *
     * @param textEditor the text editor where to find embedded images.
     * @param compareList the list of new attachments that was added before
     *        changing.
     * @return the new tracked attachment of the compare list (filtered embedded
     *         images).
     */
    protected ArrayList<AttachmentDescription> fetchNewAttachmentsAndEmbeddedImages( BaseEditor textEditor, ArrayList<AttachmentDescription> compareList )
    {
        ArrayList<AttachmentDescription> attachmentList = getAttachments();

        // The current panel list is checked against the compare list, using the text editor to
        // find embedded images. Problems are reported through the shared error notifier.
        return AttachmentUtils.fetchEmbeddedImages( textEditor, attachmentList, compareList, getLogger(), getErrorNotifier() );
    }

    /**
     * Sets the current last list that are in adding process.
     *
     * @param currentAddingList the currentAddingList to set
     */
    protected void setAddingList( ArrayList<AttachmentDescription> currentAddingList )
    {
        // The stored list is the one stepFinished walks to assign file paths, so it must be set
        // before the step completes.
        this.currentAddingList = currentAddingList;
    }

    /**
     * Returns the last list of adding attachments.
     *
     * @return the currentAddingList
     */
    protected ArrayList<AttachmentDescription> getAddingList()
    {
        return currentAddingList;
    }

    /**
     * Sets the file path for all delivered attachments of the adding list using
     * the ticket and step id, and reloads the ticket attachment list.
     *
     * @param ticketId the id of the ticket
     * @param stepId the id of the finished step
     * @param executingWorker the worker executing the task
     * @throws PluginOperationFailedException if any error occurs
     */
    public void stepFinished( int ticketId, int stepId, AsyncWorker<?, ?> executingWorker ) throws PluginOperationFailedException
    {
        // The list handler is looked up once for the finished ticket. It is reloaded only when an
        // adding list was set, and only if a handler exists for that ticket.
        AttachmentListHandler handler = AttachmentListHandler.getListDataHandler( new Integer( ticketId ), AttachmentOwnerType.TicketAttachment );
        if( currentAddingList != null )
        {
            for( AttachmentDescription description : currentAddingList )
            {
                AttachmentContent data = description.getData();
                // Only entries in the DELIVERED state get a file path and an updated image URL;
                // any other entry, or one without data, is left unchanged.
                if( data != null && data.getState() == AttachmentContent.STATE.DELIVERED )
                {
                    // only attachments that have successfully been saved on the server has a file path for edit tasks.
                    AttachmentUtils.setFilePath( description, ticketId, stepId );

                    AttachmentContent content = description.getData();
                    // This must follow setFilePath, because the image reference URL is copied from
                    // the description's new file path.
                    AttachmentContent.ImageEmbeddingData imageData = content.getImageData();
                    if( imageData != null )
                    {
                        // update embedded image paths
                        imageData.getImageReference().setURL( description.getFilePath() );
                    }
                }
            }
            // reload attachment list
            if( handler != null )
            {
                handler.reloadAttachmentList();
            }
        }
    }

    public void stepCreation( BaseEditor textEditor, boolean isTicketCreationStep )
    {
    }

    public void stepUpdate( BaseEditor textEditor, int orderKey, int stepKey, boolean isTicketCreationStep, AsyncWorker<?, ?> executingWorker ) throws PluginOperationFailedException
    {
    }

    /**
     * Returns the displayed title text.
     *
     * @return the text as title of this component.
     */
    public String getDescriptionText()
    {
        return getLanguageResources().getMsg( "Titel" );
    }

    /**
     * Returns the error notification mode of handling error. The handler
     * ensures always the same mode if set.
     *
     * @return the notifier responsible to display threadsafe error
     *         messages.
     */
    public ErrorNotification getErrorNotifier()
    {
        return this.notifier;
    }

    /**
     * Add an attachment which is not a direct file.
     * @param att the attachment to add.
     */
    @Override
    public void addAttachment( AttachmentDescription att )
    {
        ArrayList<AttachmentDescription> toAdd = new ArrayList<AttachmentDescription>( 1 );
        toAdd.add( att );
        this.attPanel.addAttachments( toAdd );
    }

}
