/*
 * Keeps the attachment table of a helpdesk dialog in step with the record that dialog shows, and
 * lists, uploads and deletes attachments through an AttachmentsConnect server proxy. The
 * constructor registers the handler in a shared static list and picks a table definition and owner
 * type from the parent dialog's name. dataChanged then stores the record key, owner type and edit
 * flag, and calls reloadAttachmentList, which runs an AttachmentLoader in the background. The
 * loader's result becomes the cached FilterableAttachments, which refills both the table model and
 * the parent dialog's displayables. Files and clipboard content are wrapped with one shared
 * progress listener, validated and sent in a locked worker, and the list is then reloaded from the
 * server.
 */
package com.inet.helpdesk.plugins.attachments.client;

import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;
import com.inet.helpdesk.DataChangeEvent;
import com.inet.helpdesk.DataChangeEvent.CHANGES;
import com.inet.helpdesk.core.ClientLogger;
import com.inet.helpdesk.core.DataChangeListener;
import com.inet.helpdesk.core.ErrorHandling;
import com.inet.helpdesk.core.components.DialogBase;
import com.inet.helpdesk.core.components.DisplayableItem;
import com.inet.helpdesk.core.control.DataPanelController;
import com.inet.helpdesk.core.provider.ContextBinding;
import com.inet.helpdesk.core.provider.DirectoryDataProvider;
import com.inet.helpdesk.core.provider.HelpdeskComponentProvider;
import com.inet.helpdesk.core.provider.SessionDataProvider;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.plugins.attachments.client.gui.AttachmentFilter;
import com.inet.helpdesk.plugins.attachments.client.gui.AttachmentPresenter;
import com.inet.helpdesk.plugins.attachments.client.gui.AttachmentTab;
import com.inet.helpdesk.plugins.attachments.client.gui.model.AttachmentTableModel;
import com.inet.helpdesk.plugins.attachments.client.gui.model.DeviceAttachmentDataModel;
import com.inet.helpdesk.plugins.attachments.client.gui.model.OrderAttachmentDataModel;
import com.inet.helpdesk.plugins.attachments.client.gui.model.SimpleDisplayAttachmentDataModel;
import com.inet.helpdesk.plugins.attachments.client.gui.model.TablePanelDefinitions;
import com.inet.helpdesk.plugins.attachments.client.i18n.Msg;
import com.inet.helpdesk.plugins.attachments.client.transfer.FileTransferHandler;
import com.inet.helpdesk.plugins.attachments.client.transfer.UploadValidator;
import com.inet.helpdesk.plugins.attachments.client.util.ProgressLargeContent;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentContent;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescriptionList;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentListRequest;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentsConnect;
import com.inet.helpdesk.plugins.attachments.shared.BooleanMatcher;
import com.inet.helpdesk.plugins.attachments.shared.FilterableAttachments;
import com.inet.helpdesk.plugins.attachments.shared.util.DefaultFileProgressListener;
import com.inet.helpdesk.plugins.attachments.shared.util.FileProgressListener;
import com.inet.helpdesk.plugins.attachments.shared.util.ProgressBoundedRangeModel;
import com.inet.helpdesk.rpc.JsonRpcClient;
import com.inet.helpdesk.shared.model.general.ContextType;

import inet.HelpDeskClient;

import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * This handler shows a table with all matching attachments
 *
 */
public class AttachmentListHandler extends AttachmentHandlerBase implements DataPanelController, DataChangeListener
{

    /**
     * Shared by all instances. The constructor appends to it, removeNotify removes from it, and
     * dataChanged moves the updated handler to index 0, so getListDataHandler meets the most
     * recently updated handler first when several show the same key and type.
     */
    private static ArrayList<AttachmentListHandler> openListHandlers = new ArrayList<AttachmentListHandler>();

    /**
     * The newest AttachmentLoader. Each new loader marks the previous one as canceled, so only the
     * latest server result reaches the table.
     */
    private AttachmentLoader loadingThread;

    private TablePanelDefinitions tableDef;

    /**
     * Set by dataChanged or setEditableContent; isEditableContent also requires the table
     * definition to allow editing.
     */
    private boolean isEditableContent = false;

    private DialogBase parent;

    /**
     * Key of the displayed record, or null when there is none. Uploads use it as the owner id (-1
     * when null), and getListDataHandler and canImport match against it.
     */
    private Integer currentKey;

    private AttachmentFilter filter;

    /**
     * Set from the dialog name by initStorageType, then overwritten by dataChanged from each
     * accepted event's type.
     */
    private AttachmentOwnerType attachmentType = AttachmentOwnerType.TicketAttachment;
    /**
     * Last list returned by the server. It stays null until the first load succeeds; the getCached
     * methods then return 0 or an empty list.
     */
    private FilterableAttachments cachedAllAttachments;

    private HelpDeskClient helpdeskClient;

    /**
     * Filled from the server in initTableModel; stays false when the access check throws.
     */
    private boolean attachmentsDeletable = false;

    /**
     * Filled from the server in initTableModel; stays false when the access check throws.
     */
    private boolean attachmentsAdd = false;

    /**
     * initialize the handler and create UI-elements
     */
    @Inject
    public AttachmentListHandler( JsonRpcClient rpcClient, Msg msg, ClientLogger logger,
                                  SessionDataProvider sessionDataProvider, HelpdeskComponentProvider componentProvider,
                                  DirectoryDataProvider directoryData, DialogBase parent, ContextBinding urlGenerator,
                                  OpenEditsSupervisor editSupervisor, AttachmentFilter filter, HelpDeskClient helpdeskClient)
    {
        // The proxy and session id passed here are what getRequestHandler uses for every server
        // call below.
        super( componentProvider, msg, logger, directoryData, rpcClient.createRPCProxy( AttachmentsConnect.class ),
               urlGenerator, sessionDataProvider.getSessionID(), editSupervisor, filter);
        this.parent = parent;
        this.filter = filter;
        this.helpdeskClient = helpdeskClient;
        // The handler stays registered until removeNotify, even before it has a key.
        openListHandlers.add( this );
        // Must run after super, because initTableModel queries access rights through the request
        // handler that super sets up.
        initTableModel( parent.getName() );
        initStorageType( parent.getName() );
    }

    /**
     * the table-definition for this Attachments-Table
     */
    protected TablePanelDefinitions getTableDefinition()
    {
        return tableDef;
    }

    /**
     * create a new {@link AttachmentTab}
     *
     * @see com.inet.helpdesk.core.control.DataPanelController#getPanel()
     */
    public JPanel getPanel()
    {
        // Each call builds a fresh tab and replaces the display component. A transfer handler is
        // attached only when the table definition allows editing; otherwise null is passed.
        AttachmentTab tab = new AttachmentTab( this, this.filter);
        tab.init( tableDef, tableDef.attachmentsEditable() ? new FileTransferHandler( this, tab ) : null );
        // dataChanged and the upload error dialogs use the component stored here, so they act on
        // the tab built by the last getPanel call.
        setDisplayComponent( tab );
        return tab;
    }

    /**
     * Get the description for the tab
     * 
     * @return the description
     */
    public String getPanelDescription()
    {
        return getLanguageResources().getMsg( "Titel" );
    }

    /**
     * Maps the dialog name to a table model: "209" gives the device model, "100" or "101" gives
     * the order model, and any other name, including null, gives the simple display model. Only
     * the order and simple models receive the two permission flags.
     */
    private void initTableModel( String parentDialogName )
    {
        try
        {
            // Both checks share one try block, so if the delete check throws, the add check never
            // runs and both flags stay false.
            this.attachmentsDeletable = getRequestHandler().checkDeleteActionAccess();
            this.attachmentsAdd = getRequestHandler().checkAddActionAccess();
        }
        catch( Throwable er )
        {
            getLogger().error( er, "AttachmentHandler" );
        }
        // The constant is compared first, so a null dialog name falls through to the last branch
        // without throwing.
        if( "209".equals( parentDialogName ) )
        { // this is Dialog ID for an asset
            tableDef = new DeviceAttachmentDataModel( getLanguageResources(), getComponentProvider() );
        }
        else if( "100".equals( parentDialogName ) || "101".equals( parentDialogName ) )
        {
            // these are the Order dialogs
            tableDef = new OrderAttachmentDataModel( getLanguageResources(), getComponentProvider(),
                                                     attachmentsDeletable, attachmentsAdd );
        }
        else
        {
            tableDef = new SimpleDisplayAttachmentDataModel( getLanguageResources(), getComponentProvider(),
                                                             attachmentsDeletable, attachmentsAdd );
        }
    }

    /**
     * Only dialog "209" yields DeviceAttachment. This value holds until the first dataChanged
     * event replaces it.
     */
    private void initStorageType( String parentDialogName )
    {
        if( "209".equals( parentDialogName ) )
        { // this is Dialog ID for an asset
            attachmentType = AttachmentOwnerType.DeviceAttachment;
        }
        else
        {
            attachmentType = AttachmentOwnerType.TicketAttachment;
        }
    }

    /**
     * get the key of the currently displayed data
     */
    protected Integer getCurrentKey()
    {
        return currentKey;
    }

    /**
     * If some data has been changed we alter our table if the key is set download the data, if it is null clear the
     * list
     */
    public void dataChanged( DataChangeEvent evt )
    {
        // Only device, ticket and user events are handled; any other event type leaves key, type
        // and table untouched.
        if( (evt.getType() == CHANGES.DEVICE_DATA || evt.getType() == CHANGES.TICKET_DATA
                || evt.getType() == CHANGES.USER_DATA )
            )
        {
            Number key = evt.getKey();
            // Compares by int value, so any Number type equal to KEY_UNDEFINED is ignored. A null
            // key passes this check and later clears the table.
            if( key != null && key.intValue() == DataChangeEvent.KEY_UNDEFINED.intValue() )
            {
                return; // no data changed for us, so ignore it
            }

            // The key is stored before the undefined check can no longer reject it, so a null key
            // sets currentKey to null.
            currentKey = key != null ? new Integer( key.intValue() ) : null;
            // indexOf > 0 skips a handler already at the front and also one that is absent (-1),
            // so a handler removed by removeNotify is not re-added here.
            if( openListHandlers.indexOf( this ) > 0 )
            {
                openListHandlers.remove( this );
                openListHandlers.add( 0, this );
            }

            // option 32: content is always editable
            boolean alwaysEdit = helpdeskClient.isOptionSet( 32 );
            // Either option 32 or the event's own flag makes the content editable; both must be
            // false for read-only content.
            isEditableContent = alwaysEdit || evt.isUpdateableContent();

            // With no record the tab is disabled as well as emptied.
            getDisplayComponent().setEnabled( key != null );
            if( key != null )
            {
                // Event type decides the owner type: DEVICE_DATA gives DeviceAttachment, USER_DATA
                // gives UserAttachment, and TICKET_DATA gives TicketAttachment.
                if( evt.getType() == CHANGES.DEVICE_DATA )
                {
                    attachmentType = AttachmentOwnerType.DeviceAttachment;
                }
                else if( evt.getType() == CHANGES.USER_DATA )
                {
                    attachmentType = AttachmentOwnerType.UserAttachment;
                }
                else
                {
                    attachmentType = AttachmentOwnerType.TicketAttachment;
                }
                reloadAttachmentList();
            }
            else
            {
                // Only the table rows are cleared; cachedAllAttachments and the parent's
                // displayables keep their earlier content.
                tableDef.getTableModel().removeAllRows();
            }
        }
    }

    /**
     * Requests the associated attachments for the current data key and attachment owner type from the server in the
     * background and updates the cache and the model with the result. <b>This method should only be called when you
     * actually want to make a call to the server.</b>
     */
    public void reloadAttachmentList()
    {
        // The request copies key, owner type and context at call time, so a later key change does
        // not alter a loader that is already running.
        AttachmentListRequest requ = new AttachmentListRequest();
        requ.setKey( currentKey );
        requ.setLocation( attachmentType );
        requ.setType( getContextType() );
        // Creating the loader cancels any earlier one before this one starts.
        new AttachmentLoader( requ ).execute();
    }

    /**
     * Determines if the attachments currently associated with this component can be edited
     * 
     * @return true if there is a key and the table (attachment type) is editable
     */
    public boolean isEditableAttachment()
    {
        // False while no record is loaded, whatever the table definition allows.
        return currentKey != null && tableDef.attachmentsEditable();
    }

    /**
     * get the file content editable flag
     * 
     * @return true if the file content may be edited
     */
    @Override
    public boolean isEditableContent()
    {
        return tableDef.attachmentsEditable() && isEditableContent;
    }

    /**
     * set the editable content flag
     * 
     * @param editableContent true if the file content is editable
     */
    public void setEditableContent( boolean editableContent )
    {
        this.isEditableContent = editableContent;
    }

    /**
     * get a flag if the attachment files are deletable
     * 
     * @return true if Attachments are deletable
     */
    @Override
    public boolean attachmentsDeletable()
    {
        return tableDef.attachmentsDeletable();
    }

    /**
     * Get, if the user can add more attachments.
     * 
     * @return true, if the user can add more attachments
     */
    @Override
    public boolean isAddable()
    {
        return tableDef.attachmentsAddable();
    }

    /**
     * Runs only for a loader that was not canceled, and replaces the cache before the table is
     * refilled from it.
     */
    private void handleResult( AttachmentDescriptionList result )
    {
        cachedAllAttachments = result.getAttachments();
        final AttachmentTableModel tableModel = tableDef.getTableModel();
        // Taken before the refill. Because reloadAttachmentListUsingCachedModel fires nothing
        // itself, this method fires a full change only when the table was empty beforehand: an
        // empty table that receives 3 rows fires, while a table with 2 rows that is refilled does
        // not.
        boolean shouldSendTableChangedModel = tableModel.getRowCount() == 0;

        reloadAttachmentListUsingCachedModel();

        if( shouldSendTableChangedModel )
        {
            tableModel.fireTableDataChanged();
        }
    }

    /**
     * Clears and reloads the associated attachments using the currently cached model. No additional server calls are
     * made. The table receives the attachments that pass the table model's duplicate/inline filter, the parent dialog
     * receives all cached attachments as displayables. This method does <b>NOT</b> fire a table model change
     * notification.
     */
    public void reloadAttachmentListUsingCachedModel()
    {
        final AttachmentTableModel tableModel = tableDef.getTableModel();
        ArrayList<DisplayableItem> displayables = new ArrayList<DisplayableItem>();
        // Rows are cleared first, so the table shows only the current cache, never a mix with
        // older rows.
        tableModel.removeAllRows();

        // The model's own flag decides whether duplicate and inline attachments reach the table.
        List<AttachmentDescription> filteredAttachments = filterAttachments( cachedAllAttachments,
                                                                             tableModel.doesHideDuplicateAndInlineAttachments() );
        for( AttachmentDescription att : filteredAttachments )
        {
            tableModel.addAttachment( att );
        }
        // Passing false accepts every cached attachment, so the parent receives even those hidden
        // from the table.
        for( AttachmentDescription att : filterAttachments( cachedAllAttachments, false ) )
        {
            displayables.add( new AttachmentPresenter( att, this ) );
        }
        // The parent receives -1 as its id when no record key is set.
        this.parent.setDisplayables( currentKey != null ? currentKey.intValue() : -1, displayables );
    }

    /**
     * Filters the supplied {@link FilterableAttachments} using the provided duplicate/inline filter value
     * 
     * @param allAttachments the attachments container that should be filtered
     * @param hideDuplicateAndInlineAttachments if true, duplicate and inline attachments are hidden from the
     *            resulting list
     * @return a filtered list of the supplied attachments
     */
    private List<AttachmentDescription> filterAttachments( FilterableAttachments allAttachments,
                                                           boolean hideDuplicateAndInlineAttachments )
    {
        // When hiding, the first matcher accepts only true and the second only false. When not
        // hiding, both are ANY, so getMatched returns every entry.
        if( hideDuplicateAndInlineAttachments )
        {
            return allAttachments.getMatched( BooleanMatcher.ONLY_TRUE, BooleanMatcher.ONLY_FALSE );
        }
        else
        {
            return allAttachments.getMatched( BooleanMatcher.ANY, BooleanMatcher.ANY );
        }
    }

    /**
     * @return the number of <b>all</b> attachments (i.e., including duplicates and inline attachments) that have been
     *         cached locally for this component
     */
    public int getCachedAttachmentsCount()
    {
        // Counts every cached entry, including those the table may hide.
        return cachedAllAttachments != null ? cachedAllAttachments.size() : 0;
    }

    public int getNumberOfCachedEmbeddedOrNonUniqueAttachments()
    {
        return cachedAllAttachments != null ? cachedAllAttachments.getNumberOfEmbeddedOrNonUniqueAttachments() : 0;
    }

    public ArrayList<AttachmentDescription> getCachedAttachments()
    {
        // Returns an empty new list instead of null before the first load.
        return cachedAllAttachments != null ? safeCastToArrayList( cachedAllAttachments.getAll() )
                        : new ArrayList<AttachmentDescription>();
    }

    public ArrayList<AttachmentDescription> getCachedAttachmentsWithoutDuplicates()
    {
        if( cachedAllAttachments != null )
        {
            // Only the first criterion is restricted here, with the second left as ANY.
            // filterAttachments, by contrast, also demands false for the second criterion when
            // hiding.
            final List<AttachmentDescription> attachments = cachedAllAttachments.getMatched( BooleanMatcher.ONLY_TRUE,
                                                                                             BooleanMatcher.ANY );
            return safeCastToArrayList( attachments );
        }
        else
        {
            return new ArrayList<AttachmentDescription>();
        }
    }

    private ArrayList<AttachmentDescription> safeCastToArrayList( List<AttachmentDescription> list )
    {
        // Avoids a copy when the list already is an ArrayList; any other List is copied into a new
        // ArrayList.
        return (list instanceof ArrayList<?>) ? (ArrayList<AttachmentDescription>)list
                        : new ArrayList<AttachmentDescription>( list );
    }

    /**
     * Deletes the given attachments on the server and reloads the list afterwards.
     */
    public void deleteAttachment( final ArrayList<AttachmentDescription> atts )
    {
        try
        {
            // The delete call runs through LockPane with the parent dialog. onSuccess and
            // onFailure follow the outcome of call.
            LockPane.callInPool( parent, new AsyncWorker<Void, Object>()
            {

                @Override
                public Void call() throws Exception
                {
                    // The server delete runs first. If it throws, supervision of the attachments
                    // is kept and onFailure only logs the error.
                    getRequestHandler().deleteAttachments( atts );
                    for( AttachmentDescription att : atts )
                    {
                        getEditSupervisor().removeSupervisionFor( att );
                    }
                    return null;
                }

                @Override
                public void onSuccess( Void nothing )
                {
                    // The table is refreshed from the server, not edited locally, so it shows the
                    // stored state after deletion.
                    reloadAttachmentList();
                }

                public void onFailure( Throwable th )
                {
                    getLogger().error( th, "AttachmentHandler" );
                }
            } );
        }
        catch( Throwable er )
        {
            // Catches failures in starting the worker itself; errors inside the worker go to
            // onFailure.
            getLogger().error( er, "AttachmentHandler" );
        }

    }

    /**
     * Add the clipboard content.
     * 
     * @param data the clipboard contents to add as attachments
     */
    public void addClipboardContentToTable( ArrayList<AttachmentContent> data )
    {
        // An empty list does nothing: no progress model or worker is created.
        if( data.size() > 0 )
        {
            // Byte total for the shared progress model; for example, items of 1000 and 3000 bytes
            // give a total of 4000.
            long totalSize = 0;
            for( AttachmentContent att : data )
            {
                totalSize += att.getFileSize();
            }
            ProgressBoundedRangeModel model = new ProgressBoundedRangeModel();
            // One listener is shared by every item, so the progress covers the whole batch rather
            // than each file.
            FileProgressListener listener = new DefaultFileProgressListener( totalSize, model );
            List<ProgressLargeContent> contents = new ArrayList<ProgressLargeContent>();
            for( AttachmentContent att : data )
            {
                // Items whose data cannot be read are logged and left out of the upload; the rest
                // still proceed.
                try
                {
                    ProgressLargeContent content = new ProgressLargeContent( att.getData(), listener );
                    content.setName( att.getFileName() );
                    content.setLastModified( att.getLastModified() );
                    contents.add( content );
                }
                catch( IOException e )
                {
                    getLogger().error( e, "AttachmentHandler" );
                }
            }
            // Hands off to the shared upload path, which validates, uploads and reloads.
            addAttachmentsToDisplayComponent( contents, model );
        }
    }

    @Override
    public void addAttachment( AttachmentDescription att )
    {
        // Rows enter the table only through a reload from the server, so adding from outside is
        // refused.
        throw new UnsupportedOperationException( "Do not add attachments from outside, use reloadAttachments instaed" );
    }

    /**
     * Add the File objects.
     * 
     * @param files the File list of attachment files
     */
    @Override
    public void addAttachmentsToDisplayComponent( ArrayList<File> files )
    {
        // An empty list does nothing.
        if( files.size() > 0 )
        {
            long totalSize = 0;
            for( File att : files )
            {
                // File.length gives 0 for a file that does not exist, so such a file adds nothing
                // to the total.
                totalSize += att.length();
            }
            ProgressBoundedRangeModel model = new ProgressBoundedRangeModel();
            FileProgressListener listener = new DefaultFileProgressListener( totalSize, model );
            List<ProgressLargeContent> contents = new ArrayList<ProgressLargeContent>();
            for( File file : files )
            {
                // Wrapping a File here catches no IOException, unlike the clipboard path.
                contents.add( new ProgressLargeContent( file, listener ) );
            }
            addAttachmentsToDisplayComponent( contents, model );
        }
    }

    /**
     * Add the attachments and display the progress.
     * 
     * @param attachments the file list of attachment files
     * @param model the progress model
     */
    private void addAttachmentsToDisplayComponent( List<ProgressLargeContent> attachments,
                                                   final ProgressBoundedRangeModel model )
    {
        // Guards against an empty list, for example when every clipboard item failed to read.
        if( attachments.size() > 0 )
        {
            final AsyncWorker<AttachmentDescription[], Object> worker = new AsyncWorker<AttachmentDescription[], Object>()
            {

                // One validator per upload batch; it gathers the errors shown after success.
                private UploadValidator validator = new UploadValidator( getLanguageResources() );

                public Type getType()
                {
                    // Determinate type, so the lock pane shows the shared progress model instead
                    // of an indefinite indicator.
                    return AsyncWorker.Type.DETERMINATE;
                }

                public DefaultBoundedRangeModel getProgressModel()
                {
                    return model;
                }

                @Override
                public String getMessage()
                {
                    // Shows the name of the file currently in transfer, falling back to the
                    // default message before any name is set.
                    return model.getFileName() != null ? model.getFileName() : super.getMessage();
                }

                @Override
                public AttachmentDescription[] call() throws Exception
                {
                    // Rejected files are removed from the list in place through the iterator;
                    // entries whose getFile is null skip validation.
                    Iterator<ProgressLargeContent> i = attachments.iterator();
                    while( i.hasNext() )
                    {
                        ProgressLargeContent att = i.next();
                        if( att.getFile() != null && !validator.addFile( att.getFile() ) )
                        {
                            i.remove();
                        }
                    }
                    // When the validator rejects every entry, no server call is made and an empty
                    // array is returned.
                    if( attachments.size() > 0 )
                    {
                        // Uses -1 as the owner id when no record key is set.
                        int ownerId = currentKey != null ? currentKey.intValue() : -1;
                        ProgressLargeContent[] attachmentsArray = attachments.toArray(
                                                                                       new ProgressLargeContent[attachments.size()] );
                        AttachmentDescription[] addedAttachments = getRequestHandler().addAttachments( attachmentType,
                                                                                                       ownerId, -1,
                                                                                                       attachmentsArray );
                        return addedAttachments;
                    }
                    return new AttachmentDescription[0];
                }

                @Override
                public void onSuccess( AttachmentDescription[] toDisplay )
                {
                    // reload the list from the server to show the stored state
                    reloadAttachmentList();
                    // Validation errors are reported after the reload has started, and the dialog
                    // is queued on the Swing event thread.
                    if( validator.hasErrors() )
                    {
                        SwingUtilities.invokeLater( new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                Msg languageResources = getLanguageResources();
                                JOptionPane.showMessageDialog( getDisplayComponent(), validator.buildErrorMessage(),
                                                               languageResources.getMsg( "Upload.Error.Title" ),
                                                               JOptionPane.ERROR_MESSAGE );
                            }
                        } );
                    }
                }

                public void onFailure( final Throwable th )
                {
                    // The error is logged first; the user dialog is queued on the event thread.
                    getLogger().error( th, "AttachmentListHandler" );
                    SwingUtilities.invokeLater( new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            String problem = ErrorHandling.getMessageFromError( th );
                            Msg msg = getLanguageResources();
                            // FileNotFoundException selects the file-not-found text, and every
                            // other error uses the IOException text with the extracted message.
                            String message = msg.getMsg(
                                                         th instanceof FileNotFoundException ? "Upload.Error.FileNotFound"
                                                                         : "Upload.Error.IOException",
                                                         problem );
                            JOptionPane.showMessageDialog( getDisplayComponent(), message,
                                                           msg.getMsg( "Upload.Error.Title" ), JOptionPane.ERROR_MESSAGE );
                        }
                    } );
                }
            };
            worker.setAtomic( true );
            // Runs the worker through LockPane with the parent dialog, like the delete path.
            LockPane.call( parent, worker );
        }
    }

    /**
     * Get the position of the tab
     * 
     * @return the position
     */
    public int getPanelPosition()
    {
        return 1;
    }

    /**
     * get the attachment data
     */
    @Override
    public ArrayList<AttachmentDescription> getAttachments()
    {
        // Returns the table's rows, so entries hidden by the model's filter are absent, unlike
        // getCachedAttachments.
        return tableDef.getTableModel().getTableData();
    }

    /**
     * make sure that the attachment panel component is removed from the known array
     */
    public void removeNotify()
    {
        // Once removed, the handler is no longer found by getListDataHandler, and dataChanged does
        // not re-add it.
        openListHandlers.remove( this );
    }

    /**
     * Static methode that allows to find the right {@link AttachmentListHandler} for a given key and attachment owner
     * type.
     */
    public static AttachmentListHandler getListDataHandler( Integer key, AttachmentOwnerType attachmentType )
    {
        // Returns the first match in list order, which is the most recently updated handler. key
        // must not be null.
        for( AttachmentListHandler handler : openListHandlers )
        {
            // A handler with a null currentKey never matches, since key.equals(null) is false.
            if( key.equals( handler.currentKey ) && handler.attachmentType.equals( attachmentType ) )
            {
                return handler;
            }
        }
        return null;
    }

    @Override
    public boolean canImport( DataFlavor flavor )
    {
        // Flavors with any other MIME type are always accepted.
        if( flavor.getMimeType().startsWith( "application/vnd.inetsoftware.attachment" ) )
        {
            String key = flavor.getParameter( "PARAM_ID" );
            String subContext = flavor.getParameter( "PARAM_SUBCONTEXT" );
            // A missing or unparsable id stays -1.
            int id = -1;
            try
            {
                id = key != null ? Integer.parseInt( key ) : -1;
            }
            catch( NumberFormatException e )
            {
                getLogger().log( "Cannot parse ClipBoard-Flavor key '" + key + "'", "AttachmentHandler",
                                 48 );
            }
            // A missing or unknown subcontext falls back to TicketAttachment.
            AttachmentOwnerType storeType = AttachmentOwnerType.TicketAttachment;
            try
            {
                storeType = subContext != null ? AttachmentOwnerType.getTypeForSubContext( subContext )
                                : AttachmentOwnerType.TicketAttachment;
            }
            catch( IllegalArgumentException e )
            {
                getLogger().log( "Cannot parse ClipBoard-Type key '" + subContext + "'", "AttachmentHandler",
                                 48 );
            }
            // With no current key the id is compared with Integer.MIN_VALUE, so a parsed -1 never
            // matches. For example, with currentKey 42 and owner type TicketAttachment, a flavor
            // with PARAM_ID "42" and no subcontext returns false.
            if( id == (currentKey != null ? currentKey.intValue() : Integer.MIN_VALUE)
                        && storeType.equals( attachmentType ) )
            {
                return false; // the data comes from this very list
            }
        }
        return true;
    }

    /**
     * A worker thread to retrieve a list of all attachments associated with this handler's currently active data key
     * and attachment type
     *
     */
    private class AttachmentLoader extends AsyncWorker<AttachmentDescriptionList, Void>
    {

        /**
         * Fixed at construction, so the loader always fetches the key and type that were current
         * when reloadAttachmentList ran.
         */
        private final AttachmentListRequest request;

        /**
         * Set by a newer loader. The server call still runs, but its result is dropped.
         */
        private boolean canceled = false;

        /**
         * Runs on the caller's thread and replaces loadingThread, cancelling whichever loader was
         * newest before.
         */
        private AttachmentLoader( AttachmentListRequest request )
        {
            this.request = request;
            if( loadingThread != null )
            {
                loadingThread.canceled = true;
            }
            loadingThread = this;
        }

        @Override
        public AttachmentDescriptionList call() throws Exception
        {
            return getRequestHandler().getAttachmentsForRequest( request );
        }

        @Override
        public void onSuccess( AttachmentDescriptionList result )
        {
            // Drops stale results so that an older, slower response cannot overwrite a newer list.
            if( !this.canceled )
            {
                handleResult( result );
            }
        }

        public void onFailure( Throwable caught )
        {
            // A failed load is only logged; the table and cache keep their earlier content.
            getLogger().error( caught, "AttachmentHandler" );
        }
    }

    @Override
    public ContextType getContextType()
    {
        // Always the supporter context; reloadAttachmentList puts it into every list request.
        return ContextType.supporter;
    }

    @Override
    public AttachmentOwnerType getAttachmentType()
    {
        // Reflects the last dataChanged event, or the dialog-based default before any event.
        return attachmentType;
    }
}
