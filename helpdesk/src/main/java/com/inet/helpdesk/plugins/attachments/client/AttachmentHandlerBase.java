package com.inet.helpdesk.plugins.attachments.client;

import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;
import com.inet.helpdesk.core.ClientLogger;
import com.inet.helpdesk.core.ErrorHandling;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.core.provider.ContextBinding;
import com.inet.helpdesk.core.provider.DirectoryDataProvider;
import com.inet.helpdesk.core.provider.HelpdeskComponentProvider;
import com.inet.helpdesk.plugins.attachments.client.gui.AttachmentFilter;
import com.inet.helpdesk.plugins.attachments.client.gui.CalendarDateShow;
import com.inet.helpdesk.plugins.attachments.client.gui.ExtensionFilter;
import com.inet.helpdesk.plugins.attachments.client.gui.MimeMessageShow;
import com.inet.helpdesk.plugins.attachments.client.i18n.Msg;
import com.inet.helpdesk.plugins.attachments.client.util.AttachmentUtils;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentsConnect;
import com.inet.helpdesk.plugins.attachments.shared.CalendarDateContent;
import com.inet.helpdesk.plugins.attachments.shared.MimeAttachmentRequest;
import com.inet.helpdesk.plugins.attachments.shared.MimeMessageContent;
import com.inet.helpdesk.plugins.attachments.shared.util.DefaultFileProgressListener;
import com.inet.helpdesk.plugins.attachments.shared.util.FileWriter;
import com.inet.helpdesk.plugins.attachments.shared.util.FileWriterFactory;
import com.inet.helpdesk.plugins.attachments.shared.util.ProgressBoundedRangeModel;
import com.inet.helpdesk.shared.model.general.ContextType;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Base implementation for attachment handlers. Subclasses provide the
 * displayed attachments and the functions for their storage location.
 */
public abstract class AttachmentHandlerBase {

    private JComponent displayComponent;

    private HelpdeskComponentProvider provider;

    private Msg lang;

    private ClientLogger logger;

    private DirectoryDataProvider dirData;

    private AttachmentsConnect attachmentsConnect;

    private ContextBinding urlGen;

    private Integer sessionId;

    private OpenEditsSupervisor editSupervisor;

    private AttachmentFilter attachmentFilter;

    /**
     * Create AttachmentHandler 
     * 
     * @param provider the component provider
     * @param lang the class to provide language messages to UI
     * @param logger Interface for async Remote-Logger
     * @param dirData Interface for caching used directories for storing attachments
     * @param attachmentsConnect connection to the server for loading meta-data
     * @param urlGen binding used to build attachment URLs and open files
     * @param sessionId the session id
     * @param editSupervisor the supervisor of open edits
     * @param attachmentFilter Interface for permission filtering of Uploaded files
     */
    public AttachmentHandlerBase( HelpdeskComponentProvider provider, Msg lang, ClientLogger logger, DirectoryDataProvider dirData, AttachmentsConnect attachmentsConnect, ContextBinding urlGen, Integer sessionId, OpenEditsSupervisor editSupervisor, AttachmentFilter attachmentFilter ) {
        this.provider = provider;
        this.lang = lang;
        this.logger = logger;
        this.dirData = dirData;
        this.attachmentsConnect = attachmentsConnect;
        this.urlGen = urlGen;
        this.sessionId = sessionId;
        this.editSupervisor = editSupervisor;
        this.attachmentFilter = attachmentFilter;
    }

    /**
     * Call do display, after a file added
     * 
     * @param files files to add
     */
    public abstract void addAttachmentsToDisplayComponent( ArrayList<File> files );

    /**
     * The Component can be changed?
     * 
     * @return true, if the content is editable
     */
    public abstract boolean isEditableContent();

    /**
     * Can the displayed Attachments deleted
     * 
     * @return true, if the Attachments can deleted
     * 
     * @see #isEditableContent()
     * @see #isAddable()
     */
    public boolean attachmentsDeletable() {
        return false;
    }

    /**
     * Is this component addable, not just editable
     * 
     * @return true, if we can add attachments in a typical way
     */
    public boolean isAddable() {
        return false;
    }

    /**
     * Get the displayed Attachments
     * 
     * @return the displayed attachments
     */
    public abstract ArrayList<AttachmentDescription> getAttachments();

    public abstract void addAttachment( AttachmentDescription attachment );

    /**
     * Add one of more files from disc
     * 
     * @param lastUsedPath a default path to use or null
     */
    public void addAttachmentFromDisc( String lastUsedPath ) {
        try {
            String sDir;
            // A null path falls back to the directory that was used last.
            if( lastUsedPath == null ) {
                sDir = dirData.getLastUsedDirectoryPath();
            } else {
                sDir = lastUsedPath;
            }

            JFileChooser fc = createFileChooser( sDir );
            fc.setMultiSelectionEnabled( true );
            // Only CANCEL_OPTION returns early. An empty selection is handled by the length check
            // below.
            if( fc.showOpenDialog( SizesAndPositionFunctions.getWindow( displayComponent ) ) == JFileChooser.CANCEL_OPTION ) {
                return;
            }

            File[] selectetdFiles = fc.getSelectedFiles();
            if( selectetdFiles.length > 0 ) {
                try {
                    // Letztes Verzeichnis speichern
                    getDirectoryData().noticeDirectoryPathUsed( selectetdFiles[0].getParentFile().getCanonicalPath() );
                } catch( IOException e ) {
                    getLogger().error( e, "AttachmentListHandler" );
                }
                ArrayList<File> files = new ArrayList<File>();
                for( File selectetdFile : selectetdFiles ) {
                    // Directories and files that no longer exist are dropped. The list may end up
                    // empty and is still passed on.
                    if( selectetdFile.exists() && !selectetdFile.isDirectory() ) {
                        files.add( selectetdFile );
                    }
                }
                addAttachmentsToDisplayComponent( files );
            }
        } catch( Throwable er ) {
            logger.log( er, "AttachmentHandler", 16 );
        }
    }

    /**
     * Create the file chooser use by 
     * {@link #addAttachmentFromDisc(String)} &
     * {@link #saveAttachmentsLocal(ArrayList, String)}. Override to modifiy the
     * default implementation.
     * 
     * @param sDir The default path
     * @return the created JFileChooser
     */
    protected JFileChooser createFileChooser( String sDir ) {
        return new JFileChooser( sDir );
    }

    /**
     * Open the attachment
     * 
     * @param atts All Attachments to open
     */
    public void openAttachment( final ArrayList<AttachmentDescription> atts ) {
        openOrEditAttachments( atts, false );
    }

    /**
     * Save all attachments
     * 
     * @param toSave the attachments and their targets
     * @param blocking the call wait for done
     * @return the downloaded files
     */
    public List<File> downloadAttachments( Map<AttachmentDescription, File> toSave, boolean blocking ) {
        // The map values are returned as given. Null destinations are filled in by the worker
        // through setValue. With blocking false, the list may be built before the worker has
        // filled them.
        downloadAttachments( toSave, false, false, null, null, blocking );
        return new ArrayList<File>( toSave.values() );
    }
    
    /**
     * Open/edit all attachments
     * 
     * @param atts All Attachments to open or edit
     * @param edit if true, edit is used, otherwise open
     */
    private void openOrEditAttachments( final ArrayList<AttachmentDescription> atts, final boolean edit ) {
        // The insertion order of the map is the order of opening. A null value means the worker
        // picks a temporary file and stores it back into this map, where doneTask reads it. The
        // same attachment object listed twice is opened once.
        final Map<AttachmentDescription, File> openMap = new LinkedHashMap<AttachmentDescription, File>();
        for( AttachmentDescription att : atts ) {
            openMap.put( att, null );
        }

        // An empty list starts no worker and shows no progress.
        if( openMap.size() == 0 ) {
            return;
        }

        // This runs only after all downloads succeeded, so every value is the local file written
        // or reused by the worker.
        Runnable doneTask = new Runnable() {

            @SuppressWarnings( "hiding" )
            @Override
            public void run() {
                for( Map.Entry<AttachmentDescription, File> e : openMap.entrySet() ) {
                    // The worker already showed mail and calendar entries in their own windows and
                    // left their value null, so they must not reach openURL below.
                    if( isMailFile( e.getKey() ) ) {
                        continue;
                    }

                    if( isCalendarFile( e.getKey() ) ) {
                        continue;
                    }

                    if( isIcsFile( e.getKey() ) ) {
                        continue;
                    }

                    // Edit registers the local file with the supervisor so changes can be tracked.
                    // Open drops any earlier supervision of the attachment.
                    if( edit ) {
                        getEditSupervisor().addSuperviseTaskFor( e.getKey(), e.getValue(), getAttachmentType() );
                    } else {
                        getEditSupervisor().removeSupervisionFor( e.getKey() );
                    }

                    final File toOpen = e.getValue();
                    // The file is handed to openURL on its own thread so a slow external launch
                    // does not hold the calling thread. The error dialog is sent back with
                    // invokeLater because Swing must be used on the event thread.
                    new Thread( new Runnable() {

                        @Override
                        public void run() {
                            try {
                                urlGen.openURL( toOpen.toURI().toURL() );
                            } catch( Exception e ) {
                                getLogger().error( e, "OpenAttachment" );
                                final String msg = ErrorHandling.getMessageFromError( e );
                                SwingUtilities.invokeLater( new Runnable() {

                                    @Override
                                    public void run() {
                                        JOptionPane.showMessageDialog( displayComponent, msg, lang.getMsg( "Download.Error.Title" ), JOptionPane.ERROR_MESSAGE );
                                    }
                                } );
                            }
                        }
                    } ).start();
                }
            }
        };
        // Editing asks for write access. Both modes open the files after the download and run
        // through the worker pool.
        downloadAttachments( openMap, edit, true, doneTask, null, false );
    }

    /**
     * Edit the attachment
     * 
     * @param atts All Attachments to edit
     */
    public void editAttachment( ArrayList<AttachmentDescription> atts ) {
        openOrEditAttachments( atts, true );
    }

    /**
     * Open Emails in {@link MimeMessageShow}
     * 
     * @param attachment Mail to open
     * @throws IOException
     */
    private void openMimeFile( final AttachmentDescription attachment ) throws IOException {
        // A window that is already open for the same file path is brought to front instead of
        // requesting the message again.
        final JFrame frm = MimeMessageShow.getFrame( attachment.getFilePath() );
        if( frm != null ) {
            // Fenster mit der Nachricht exsistiert
            frm.toFront();
        } else {
            // auf neuesten Stand bringen
            MimeAttachmentRequest request = new MimeAttachmentRequest();
            request.setRequestedAttachment( attachment );
            request.setSessionId( getSessionId() );
            // This server call runs in the calling worker thread. Only the window itself is built
            // on the event thread.
            final MimeMessageContent msgContent = getRequestHandler().getMimeAttachmentData( request );
            SwingUtilities.invokeLater( new Runnable() {

                @Override
                public void run() {
                    try {
                        MimeMessageShow.showMessage( attachment, msgContent, AttachmentHandlerBase.this );
                    } catch( Exception e ) {
                        getLogger().error( e, "AttachmentTextChange" );
                    }
                }
            } );
        }
    }

    /**
     * Check if a file is a mail (based on the file-extension)
     * 
     * @param att
     * @return true, if a mail
     */
    private boolean isMailFile( AttachmentDescription att ) {
        // Wenn es ein Mail (*.eml) ist in eigenem Fenster anzeigen
        String suffix = att.getFileExtension().toLowerCase();
        // Extensions are compared with their leading dot and in lower case, so ".EML" counts as
        // mail.
        return ".eml".equals( suffix ) || ".mim".equals( suffix );
    }

    /**
     * Open Calendar Dates
     * 
     * @param attachment CalendarDate to open
     */
    private void openCalendarFile( final AttachmentDescription attachment ) throws IOException {
        final CalendarDateContent cdc = getRequestHandler().getCalendarAttachmentData( attachment );
        SwingUtilities.invokeLater( new Runnable() {

            @Override
            public void run() {
                try {
                    CalendarDateShow.showCalendarDate( attachment, cdc, AttachmentHandlerBase.this );
                } catch( Exception e ) {
                    getLogger().error( e, "AttachmentTextChange" );
                }
            }
        } );
    }

    /**
     * Check if a file is a Calendar entry (based on the file-extension)
     * 
     * @param att
     * @return true, if a calendar entry
     */
    private boolean isCalendarFile( AttachmentDescription att ) {
        // Wenn es ein Calendar (*.calendar) ist in eigenem Fenster anzeigen
        String suffix = att.getFileExtension().toLowerCase();
        return ".calendar".equals( suffix );
    }

    /**
     * Check if a file is a Calendar entry (based on the file-extension)
     * 
     * @param att
     * @return true, if an ics calendar entry
     */
    private boolean isIcsFile( AttachmentDescription att ) {
        // Wenn es ein Calendar (*.ics) ist in eigenem Fenster anzeigen
        String suffix = att.getFileExtension().toLowerCase();
        return ".ics".equals( suffix );
    }

    /**
     * Write the attachments to disc
     * 
     * @param toDownload the attachments to store locally
     * @param requestWriteAccess force write flag for the file
     * @param doOpen open after the file is written
     * @param doneTask the task to run after done
     * @param failTask the task to run on error
     * @param blocking run in the calling thread instead of the worker pool
     */
    private void downloadAttachments( Map<AttachmentDescription, File> toDownload, final boolean requestWriteAccess, final boolean doOpen, final Runnable doneTask, final Runnable failTask, boolean blocking ) {
        if( toDownload == null ) {
            return;
        }
        // The sum of all file sizes is the range of the progress bar. Skipped files still report
        // their size, so the bar can reach this total.
        long total = 0;
        for( AttachmentDescription att : toDownload.keySet() ) {
            total += att.getFilesize();
        }

        final ProgressBoundedRangeModel model = new ProgressBoundedRangeModel();

        final DefaultFileProgressListener listener = new DefaultFileProgressListener( total, model );

        final FileWriter writer = FileWriterFactory.getInstance().getFileWriterInstance();

        // A one-element array lets the anonymous worker record the attachment being processed,
        // which the failure messages read.
        final AttachmentDescription[] currentFile = new AttachmentDescription[1];

        final AsyncWorker<Void, Void> worker = new AsyncWorker<Void, Void>() {

            public AsyncWorker.Type getType() {
                return AsyncWorker.Type.DETERMINATE;
            }

            public DefaultBoundedRangeModel getProgressModel() {
                return model;
            }

            @Override
            public String getMessage() {
                // Once the listener has named a file, the progress text shows it. Before that, the
                // default message is used.
                return (model.getFileName() != null) ? lang.getMsg( "Download.Progress", model.getFileName() ) : super.getMessage();
            }

            @Override
            public Void call() throws Exception {
                for( Map.Entry<AttachmentDescription, File> e : toDownload.entrySet() ) {
                    currentFile[0] = e.getKey();
                    AttachmentDescription att = e.getKey();

                    listener.notifyFileChanged( att.getFileName() );
                    if( isMailFile( att ) && doOpen ) {
                        // Wenn es eine EMail ist dann im E-Mail anzeigen
                        openMimeFile( att );
                        continue;
                    }

                    if( isCalendarFile( att ) && doOpen ) {
                        // Wenn es ein Calendar Eintrag ist dann im Calendar anzeigen
                        openCalendarFile( att );
                        continue;
                    }

                    if( isIcsFile( att ) && doOpen ) {
                        // Wenn es ein Calendar Eintrag ist dann im Calendar anzeigen
                        openCalendarFile( att );
                        continue;
                    }

                    File dest = e.getValue();
                    // Without a given destination the file goes to the attachment temp directory.
                    // The purpose "edit" is used whenever the file will be opened or written to.
                    if( dest == null ) {
                        // Plain file, check, if it's already there
                        String purpose = "copy";
                        if( doOpen || requestWriteAccess ) {
                            purpose = "edit";
                        }
                        // Data that already lies in a file is used in place. In-memory bytes are
                        // written to a new temp file. Otherwise a new temp file is downloaded from
                        // the server.
                        if( att.getData() != null && att.getData().isFileData() ) {
                            dest = att.getData().getFile();
                        } else if( att.getData() != null && att.getData().hasData() ) {
                            // in den Zwieschenspeicher speichern
                            dest = AttachmentUtils.createNewFile( att, purpose, AttachmentUtils.getAttachmentTempDir() );
                            FileOutputStream os = null;
                            boolean written = false;
                            try {
                                os = new FileOutputStream( dest );
                                os.write( att.getData().getData() );
                                written = true;
                            } catch( Throwable er ) {
                                getLogger().error( er, "AttachmentsOpen" );
                            } finally {
                                try {
                                    os.close();
                                } catch( Throwable err ) {
                                }
                                os = null;
                            }
                            // Das neuerstelle Datum verwenden
                            if( written ) {
                                dest.setLastModified( att.getLastModified() );
                            }
                        } else {
                            dest = AttachmentUtils.createNewFile( att, purpose, AttachmentUtils.getAttachmentTempDir() );
                        }
                        // Falls es schon geöffnet wurde diese nehmen
                        if( dest == null || !dest.exists() || dest.lastModified() != att.getLastModified() ) {
                            // Festelegen, dass es verwendet wurde
                            e.setValue( dest );
                        } else {
                            // Festelegen, dass es verwendet wurde
                            e.setValue( dest );
                            // Dann nicht neu erstellen
                            listener.notifyLoadState( att.getFilesize() );
                            // This is reached when the file exists with the attachment's
                            // timestamp, for example a temp file from an earlier open or the bytes
                            // written just above. The download is skipped, and its size still
                            // counts toward progress.
                            continue;
                        }
                    } else {
                        // An explicit destination records its folder as the last used directory
                        // before the overwrite question.
                        dirData.noticeDirectoryPathUsed( dest.getParentFile().getCanonicalPath() );

                        //Falls noch vorhanden nachfragen
                        if( dest.exists() && JOptionPane.showConfirmDialog( getDisplayComponent(), getLanguageResources().getMsg( "msgUeberschreiben", dest.toString() ), getLanguageResources().getMsg( "Save" ), JOptionPane.YES_NO_OPTION ) != JOptionPane.YES_OPTION ) {
                            // Refusing to overwrite skips this attachment but still adds its size
                            // to the progress.
                            listener.notifyLoadState( att.getFilesize() );
                            continue;
                        }
                    }

                    String requestURL;
                    // Temp attachments are addressed by their raw file path. All others use the
                    // RESTful path with a leading slash.
                    if( AttachmentOwnerType.Temp.equals( att.getAttachmentType() ) ) {
                        requestURL = att.getFilePath();
                    } else {
                        requestURL = "/" + att.getRESTfulFilePath();
                    }
                    writer.writeFileFromURL( dest, urlGen.getAttachmentURL( requestURL ), listener );

                    // The server's timestamp is copied onto the file so that a later open can find
                    // and reuse it through the timestamp check above.
                    dest.setLastModified( att.getLastModified() );
                }
                return null;
            }

            @Override
            public void onSuccess( Void t ) {
                if( doneTask != null ) {
                    doneTask.run();
                }
            }

            public void onFailure( Throwable caught ) {
                // currentFile holds the attachment that was being processed when call() failed. A
                // FileNotFoundException gets its own message, and every other error is shown as an
                // I/O error.
                final String msg = lang.getMsg( caught instanceof FileNotFoundException ? "Download.Error.FileNotFound" : "Download.Error.IOException", currentFile[0].getFileName() );
                JOptionPane.showMessageDialog( displayComponent, msg, lang.getMsg( "Download.Error.Title" ), JOptionPane.ERROR_MESSAGE );
                logger.error( caught, "DownloadAttachments" );
                if( failTask != null ) {
                    failTask.run();
                }
            }
        };

        // In blocking mode, call() runs in the caller's thread without the lock pane, and
        // onSuccess is never called, so doneTask does not run. Only the error dialog is posted to
        // the event thread.
        if( blocking ) {
            try {
                worker.call();
            } catch( final Exception e ) {
                logger.error( e, "DownloadAttachments" );
                SwingUtilities.invokeLater( new Runnable() {
                    @Override
                    public void run() {
                        String msg = lang.getMsg( e instanceof FileNotFoundException ? "Download.Error.FileNotFound" : "Download.Error.IOException", currentFile[0].getFileName() );
                        JOptionPane.showMessageDialog( displayComponent, msg, lang.getMsg( "Download.Error.Title" ), JOptionPane.ERROR_MESSAGE );
                    }
                } );
                
                if( failTask != null ) {
                    failTask.run();
                }
            }
        } else {
            // Dateien herunterladen
            LockPane.callInPool( displayComponent, worker );
        }
    }

    public ClientLogger getLogger() {
        return logger;
    }

    public DirectoryDataProvider getDirectoryData() {
        return dirData;
    }

    public JComponent getDisplayComponent() {
        return displayComponent;
    }

    protected void setDisplayComponent( JComponent displayComponent ) {
        this.displayComponent = displayComponent;
    }

    /**
     * @return Interface to the connection-proxy
     */
    public AttachmentsConnect getRequestHandler() {
        return attachmentsConnect;
    }

    public ContextBinding getUrlGenerator() {
        return urlGen;
    }

    public Msg getLanguageResources() {
        return lang;
    }

    public HelpdeskComponentProvider getComponentProvider() {
        return provider;
    }

    /**
     * @return the Session-ID used here
     */
    protected Integer getSessionId() {
        return sessionId;
    }

    /**
     * The filter for attachments
     * 
     * @return the filter interface
     */
    public AttachmentFilter getAttachmentsFilter() {
        return attachmentFilter;
    }

    /**
     * The supervisor of open edits.
     * 
     * @return the supervisor interface
     */
    public OpenEditsSupervisor getEditSupervisor() {
        return editSupervisor;
    }

    /**
     * Save attachments to folder
     * 
     * @param atts the attachments to save
     * @param targetFolder the local folder
     */
    public void saveAttachmentsLocal( ArrayList<AttachmentDescription> atts, String targetFolder ) {
        saveAttachmentsLocal( atts, targetFolder, getDisplayComponent() );
    }

    /**
     * Save attachments to folder
     * 
     * @param atts the attachments to save
     * @param targetFolder the local folder
     * @param comp the Component used by a file-chooser
     */
    public void saveAttachmentsLocal( ArrayList<AttachmentDescription> atts, String targetFolder, Component comp ) {
        Map<AttachmentDescription, File> toSave = new LinkedHashMap<AttachmentDescription, File>();
        try {
            JFileChooser fc;
            String sDir;
            if( targetFolder != null && targetFolder.length() != 0 ) {
                for( AttachmentDescription att : atts ) {
                    // An IOException here leaves the loop. The catch below logs it, and only the
                    // attachments put into the map before the rejected one are still downloaded.
                    File file = getTargetFile( targetFolder, att.getFileName() );
                    toSave.put( att, file );
                }
            } else {
                sDir = getDirectoryData().getLastUsedDirectoryPath();
                fc = createFileChooser( sDir );
                // With a single attachment the user gets a save dialog that is preselected with
                // the attachment's name and filtered to its extension.
                if( atts.size() == 1 ) {
                    fc.addChoosableFileFilter( new ExtensionFilter( getExtensions( atts ) ) );
                    fc.setSelectedFile( new File( atts.get( 0 ).getFileName() ) );
                    int answer = fc.showSaveDialog( comp );
                    // Any answer other than cancel goes on. A missing selection is caught by the
                    // null check below.
                    if( answer != JFileChooser.CANCEL_OPTION ) {
                        File file = fc.getSelectedFile();
                        if( file != null ) {
                            toSave.put( atts.get( 0 ), file );
                        }
                    }
                } else {
                    // With several attachments the user picks only a folder. The file names come
                    // from the attachments.
                    fc.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
                    // Test for the file names
                    AttachmentDescription[] attachmentsToCopy = atts.toArray( new AttachmentDescription[atts.size()] );
                    // Sorting comes before name generation, so the numbered duplicates follow the
                    // comparator's order. The result of getFiles is aligned by index with this
                    // same sorted array.
                    Arrays.sort( attachmentsToCopy, getComponentProvider().getObjectComparator() );
                    File[] selectedFiles = getFiles( attachmentsToCopy );
                    int answer = fc.showSaveDialog( getDisplayComponent() );
                    if( answer == JFileChooser.CANCEL_OPTION ) {
                        // reset the cursor
                        getDisplayComponent().setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
                        return;
                    }

                    File directory = fc.getSelectedFile();
                    // Index i of selectedFiles belongs to index i of attachmentsToCopy. Only the
                    // name is taken, and the folder comes from the chooser.
                    for( int i = 0; i < selectedFiles.length; i++ ) {
                        toSave.put( attachmentsToCopy[i], new File( directory, selectedFiles[i].getName() ) );
                    }
                }
            }
        } catch( Throwable er ) {
            getLogger().error( er, "AttachmentHandler" );
        }

        // If the user cancels the single-file dialog, this gets an empty map, and nothing is
        // written.
        downloadAttachments( toSave, false );
    }

    /**
     * Get the file with the given name inside the given folder.
     * 
     * @param folder the local folder
     * @param fileName the name of the file
     * @return the file inside the folder
     * @throws IOException if the name does not denote a file inside the folder
     */
    private static File getTargetFile( String folder, String fileName ) throws IOException {
        File dir = new File( folder );
        // Only the last name element is kept, so a file name such as "sub/a.txt" is stored as
        // "a.txt" directly inside the folder.
        File file = new File( dir, new File( fileName ).getName() );
        File parent = file.getCanonicalFile().getParentFile();
        // The canonical parent must be the canonical target folder. A name that resolves
        // elsewhere, such as "..", which becomes the folder's own parent, is rejected with an
        // IOException instead of being written outside the folder.
        if( parent == null || !parent.equals( dir.getCanonicalFile() ) ) {
            throw new IOException( "Invalid attachment file name: " + fileName );
        }
        return file;
    }

    /**
     * Get the Files for the attachments. Duplicate names are made unique
     * as filename(number).ext
     * @param attachments 
     * 
     * @return the files
     */
    private static File[] getFiles( AttachmentDescription[] attachments ) {
        // Duplicate names are compared ignoring case, so files cannot collide on case-insensitive
        // file systems. For example, "a.txt", "a.txt" and "A.txt" become "a.txt", "a(1).txt" and
        // "A(2).txt".
        File[] selectedFiles = new File[attachments.length];
        String[] names = new String[attachments.length];
        for( int i = 0; i < attachments.length; i++ ) {
            AttachmentDescription att = attachments[i];
            String name = att.getFileName();
            String ext = att.getFileExtension();
            // The extension, with its dot, is cut off so that the counter can be inserted before
            // it. A name that does not end with its extension keeps its full name, and the
            // extension is appended again.
            if( ext.length() > 0 ) {
                if( name.endsWith( ext ) ) {
                    name = name.substring( 0, name.length() - ext.length() );
                }
            }
            if( findName( names, name + ext ) ) {
                int n = 1;
                // The search starts at 1 and takes the first free counter. Slots in names that are
                // not filled yet are null and never match.
                while( findName( names, name + "(" + n + ")" + ext ) ) {
                    n++;
                }
                names[i] = name + "(" + n + ")" + ext;
            } else {
                names[i] = name + ext;
            }
            selectedFiles[i] = new File( names[i] );
        }
        return selectedFiles;
    }

    /**
     * Search the name
     * 
     * @param names the names
     * @param tofind the name to find
     * @return true, if the name is already in 
     */
    private static boolean findName( String[] names, String tofind ) {
        for( String name : names ) {
            if( tofind.equalsIgnoreCase( name ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the extensions of all files 
     * 
     * @return the filename extensions in the ArrayList
     */
    protected static ArrayList<String> getExtensions( ArrayList<AttachmentDescription> atts ) {
        ArrayList<String> extensions = new ArrayList<String>();
        for( AttachmentDescription att : atts ) {
            String ext = att.getFileExtension();
            // Duplicates are removed with an exact, case-sensitive match, and the order of first
            // occurrence is kept.
            if( extensions.indexOf( ext ) == -1 ) {
                extensions.add( ext );
            }
        }
        return extensions;
    }

    /**
     * Can we import this flavor of data?
     * 
     * @param flavor the flavor to check
     * @return true, if this data is known by this handler
     */
    public abstract boolean canImport( DataFlavor flavor );

    /**
     * Get the context-type for this hander
     * 
     * @return the context-type known for this handler
     */
    public abstract ContextType getContextType();
    
    /**
     * Get the entity/owner type for this hander
     * 
     * @return the type known for this handler
     */
    public abstract AttachmentOwnerType getAttachmentType();
}
