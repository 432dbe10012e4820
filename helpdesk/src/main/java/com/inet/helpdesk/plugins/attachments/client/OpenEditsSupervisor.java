package com.inet.helpdesk.plugins.attachments.client;

import com.inet.guilib.AsyncWorker;
import com.inet.helpdesk.core.ClientLogger;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.plugin.annotations.Singleton;
import com.inet.helpdesk.plugins.attachments.client.i18n.Msg;
import com.inet.helpdesk.plugins.attachments.client.util.ProgressLargeContent;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentsConnect;
import com.inet.helpdesk.plugins.attachments.shared.util.DefaultFileProgressListener;
import com.inet.helpdesk.plugins.attachments.shared.util.FileProgressListener;
import com.inet.helpdesk.plugins.attachments.shared.util.ProgressBoundedRangeModel;
import com.inet.helpdesk.rpc.JsonRpcClient;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Supervises files of attachments that are edited in an external editor. When a supervised file changes, the user is asked
 * whether the changes should be uploaded to the server.
 */
@Singleton
public class OpenEditsSupervisor
{

    /**
     * Time a file is supervised, 12 hours. After that, the supervised file is deleted.
     */
    private static final long MAX_SUPERVISION_TIME = 12 * 60 * 60 * 1000;

    /**
     * Delay added to the supervision start of a new task, giving the editor time to open the file before changes are detected.
     */
    private static final long INITIAL_SLEEP_TIME = 2000;

    /**
     * Time between each check of a supervised file.
     */
    private static final long CHECK_SLEEP_TIME = 5000;

    /**
     * Keyed by attachment file path, so there is at most one task per path. The check thread
     * removes dropped tasks from this map on each round.
     */
    private Map<String, SupervisionTask> supervisionTasks;
    private AttachmentsConnect connector;
    private ClientLogger logger;
    private Msg msg;

    /**
     * Creates a new supervisor, starting it's thread.
     *
     * @param rpcClient - The client used to communicate with the server
     * @param logger - The logger used to log messages
     * @param msg - The messages holder used to access i18n string
     */
    @Inject
    public OpenEditsSupervisor( JsonRpcClient rpcClient, ClientLogger logger, Msg msg )
    {
        this.supervisionTasks = new HashMap<String, SupervisionTask>();
        this.logger = logger;
        this.msg = msg;
        Thread t = new Thread( new SupervisionRunnable(), "Open Files Supervisor" );
        // As a daemon thread, it does not keep the JVM alive on exit.
        t.setDaemon( true );
        t.start();
        this.connector = (AttachmentsConnect)rpcClient.createRPCProxy( AttachmentsConnect.class );
    }

    /**
     * Adds a new supervision for the file of an attachment, replacing any existing one for the same file path.
     *
     * @param attachment - The attachment that is supposed to be supervised
     * @param refFile - The file that corresponds to the attachment data
     * @param storage - The type of the attachment, used to update the attachment data when a file change will be found.
     */
    public void addSuperviseTaskFor( AttachmentDescription attachment, File refFile, AttachmentOwnerType storage )
    {
        synchronized( supervisionTasks )
        {
            // A task already registered for the same path is replaced, and its timeout starts
            // over.
            this.supervisionTasks.put( attachment.getFilePath(), new SupervisionTask( attachment, refFile, storage ) );
        }
    }

    /**
     * Removes all supervision jobs whose attachment equals the given one.
     *
     * @param attachment - The attachment which supervision is not longer needed.
     */
    public void removeSupervisionFor( AttachmentDescription attachment )
    {
        synchronized( supervisionTasks )
        {
            Iterator<SupervisionTask> i = supervisionTasks.values().iterator();
            while( i.hasNext() )
            {
                SupervisionTask toCheck = i.next();
                // Matching uses equals, so tasks under several different paths can be removed in
                // one call.
                if( toCheck.attachment.equals( attachment ) )
                {
                    i.remove();
                }
            }
        }
    }

    /**
     * Periodically checks all supervised files:
     * <ul>
     * <li>Tasks whose file has been removed are dropped.
     * <li>Tasks that reached the timeout delete their file and are dropped.
     * <li>For changed files a dialog is shown that asks the user whether to upload the changes, unless one is already showing.
     * </ul>
     */
    private class SupervisionRunnable implements Runnable
    {

        /**
         * Method implementation to run the thread.
         */
        public void run()
        {
            // Kept across rounds so that no second dialog opens for a task while its first dialog
            // is still visible.
            List<AttachmentUpdater> showingDialogForTasks = new ArrayList<AttachmentUpdater>();
            while( true )
            {
                synchronized( supervisionTasks )
                {
                    // A task whose file is gone, or whose timeout deleted the file, is dropped.
                    Iterator<Map.Entry<String, SupervisionTask>> tasks = supervisionTasks.entrySet().iterator();
                    while( tasks.hasNext() )
                    {
                        Map.Entry<String, SupervisionTask> task = tasks.next();
                        if( task.getValue().isRemoved() || task.getValue().checkTimeout() )
                        {
                            tasks.remove();
                            continue;
                        }
                        if( task.getValue().hasChanged() )
                        {
                            boolean alreadyShowing = false;
                            // Finished updaters are collected first and removed after the loop,
                            // because removing inside the for-each would throw
                            // ConcurrentModificationException.
                            List<AttachmentUpdater> toRemove = new ArrayList<AttachmentUpdater>();
                            for( AttachmentUpdater up : showingDialogForTasks )
                            {
                                if( !up.isShowingDialog() )
                                {
                                    toRemove.add( up );
                                }
                                else if( task.getValue() == up.task )
                                {
                                    alreadyShowing = true;
                                }
                            }
                            showingDialogForTasks.removeAll( toRemove );

                            if( !alreadyShowing )
                            {
                                // the edited file is deleted when the client exits
                                task.getValue().refFile.deleteOnExit();
                                // The constructor resets the task's baseline, so the same change
                                // is not reported again on the next round.
                                AttachmentUpdater updater = new AttachmentUpdater( task.getValue() );
                                showingDialogForTasks.add( updater );
                                updater.start();

                            }
                        }
                    }
                }

                try
                {
                    // Files are checked every 5 seconds. An interrupt ends the thread.
                    Thread.sleep( CHECK_SLEEP_TIME );
                }
                catch( InterruptedException e )
                {
                    return;
                }
            }
        }
    }

    /**
     * Class to upload the changes made in the external editor to the server. This is done in a separate frame right now.<br/>
     * This class basically displays a dialog that ask the user for what he wants and handles his input.
     */
    private class AttachmentUpdater implements Runnable
    {

        private SupervisionTask task;
        private JDialog baseFrame;

        public AttachmentUpdater( SupervisionTask task )
        {
            this.task = task;
            // Resets without the initial delay. Only edits made after this point trigger a new
            // dialog.
            this.task.reset( false );
        }

        /**
         * Starts the updater, creating a new dialog to be shown.
         */
        public void start()
        {
            Thread runner = new Thread( this, "Attachment Updater" );
            runner.start();
        }

        /**
         * Test if the dialog is already running.
         *
         * @return <code>true</code> if the dialog is running, else <code>false</code> is returned.
         */
        public boolean isShowingDialog()
        {
            return this.baseFrame != null && this.baseFrame.isVisible();
        }

        /**
         * Run the dialog.
         */
        public void run()
        {
            boolean isUnchanged = false;
            try
            {
                // If the server check fails, isUnchanged stays false, so the conflict message is
                // shown.
                isUnchanged = connector.checkIsUnchangedOnServer( task.attachment );
            }
            catch( IOException e )
            {
                logger.error( e, "AttachmentUpdate" );
            }
            Window active = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
            if( active == null )
            {
                //if no active window, try use the permanent focus owner
                Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
                if( focusOwner != null )
                {
                    active = SwingUtilities.getWindowAncestor( focusOwner );
                }
            }
            // The parent may still be null here; that case is handled by centering on screen
            // below.
            baseFrame = new JDialog( active, msg.getMsg( "Update.Title" ) );
            baseFrame.setModal( false );
            // Height 0 leaves the height entirely to pack().
            baseFrame.setMinimumSize( new Dimension( 300, 0 ) );
            baseFrame.setLayout( new BorderLayout( 5, 5 ) );

            String message = getTypeSpecificSaveChangeMessage( task.attachment, !isUnchanged );
            JOptionPane panel = new JOptionPane( message, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION );

            baseFrame.add( panel, BorderLayout.CENTER );
            panel.addPropertyChangeListener( new OptionPaneListener( panel )
            {
                public void handleSelection( int selection )
                {
                    if( selection == JOptionPane.YES_OPTION )
                    {
                        doUpload();
                    }
                    else
                    {
                        baseFrame.setVisible( false );
                    }
                }
            } );
            baseFrame.pack();
            if( active != null )
            {
                SizesAndPositionFunctions.setRelativeLocation( active, baseFrame );
            }
            else
            {
                Dimension screenSize = SizesAndPositionFunctions.getScreenSize();
                Dimension size = baseFrame.getSize();
                // For example, a 1920x1080 screen and a 400x200 dialog give the location (760,
                // 440).
                baseFrame.setLocation( (screenSize.width - size.width) / 2, (screenSize.height - size.height) / 2 );
            }
            baseFrame.setVisible( true );
        }

        /**
         * Creates the correct message notice depending on the attachment type.
         *
         * @param attachment - The attachment whose type should be considered for message creation
         * @param changed - flag to mark that the attachment has changed on the server
         * @return A string of the message to display
         */
        private String getTypeSpecificSaveChangeMessage( AttachmentDescription attachment, boolean changed )
        {
            String message;
            // Non-ticket attachments get the plain messages. Ticket attachments also pass the
            // owner id. The conflict variants are used when the server copy has changed.
            if( !AttachmentOwnerType.TicketAttachment.equals( attachment.getAttachmentType() ) && changed )
            {
                message = msg.getMsg( "Update.Conflict", attachment.getFileName() );
            }
            else if( !AttachmentOwnerType.TicketAttachment.equals( attachment.getAttachmentType() ) )
            {
                message = msg.getMsg( "Update.Normal", task.attachment.getFileName() );
            }
            else if( changed )
            {
                message = msg.getMsg( "Update.Conflict.Ticket", attachment.getFileName(), attachment.getOwnerId() );
            }
            else
            {
                message = msg.getMsg( "Update.Normal.Ticket", task.attachment.getFileName(), task.attachment.getOwnerId() );
            }
            return message;
        }

        /**
         * Upload the changes made.
         */
        private void doUpload()
        {
            final ProgressBoundedRangeModel model = new ProgressBoundedRangeModel();
            final AsyncWorker<Void, Void> worker = new AsyncWorker<Void, Void>()
            {
                private long revertTimestamp;
                private long revertFileSize;

                public Void call() throws Exception
                {
                    FileProgressListener listener = new DefaultFileProgressListener( task.attachment.getFilesize(), model );
                    ProgressLargeContent content = new ProgressLargeContent( task.refFile, listener );
                    // The old size and timestamp are saved first so that onFailure can restore
                    // them.
                    revertFileSize = task.attachment.getFilesize();
                    revertTimestamp = task.attachment.getLastModified();
                    // The attachment takes the local file's values captured at the last reset, so
                    // the server stores the edited state.
                    task.attachment.setLastModified( task.localTimestamp );
                    task.attachment.setFilesize( task.localFileSize );
                    String error = connector.saveAttachmentData( task.storage, task.attachment.getFilePath(), content );
                    // A non-empty error string from the server is turned into an exception, which
                    // leads to onFailure.
                    if( error != null && error.length() > 0 )
                    {
                        throw new IllegalStateException( error );
                    }
                    return null;
                }

                public void onSuccess( Void t )
                {
                    baseFrame.setVisible( false );
                }

                public void onFailure( Throwable caught )
                {
                    // The error replaces the progress pane in the same dialog, and choosing any
                    // option closes it.
                    JOptionPane panel = new JOptionPane( caught, JOptionPane.ERROR_MESSAGE );
                    baseFrame.getContentPane().removeAll();
                    baseFrame.add( panel, BorderLayout.CENTER );
                    baseFrame.pack();
                    task.attachment.setLastModified( revertTimestamp );
                    task.attachment.setFilesize( revertFileSize );
                    panel.addPropertyChangeListener( new OptionPaneListener( panel )
                    {
                        public void handleSelection( int selection )
                        {
                            baseFrame.setVisible( false );
                        }
                    } );
                }
            };

            JProgressBar progress = new JProgressBar( model );
            progress.setStringPainted( true );
            progress.setString( msg.getMsg( "Update.Progress", task.attachment.getFileName() ) );
            JOptionPane panel = new JOptionPane( progress, JOptionPane.INFORMATION_MESSAGE, JOptionPane.OK_CANCEL_OPTION );
            panel.addPropertyChangeListener( new OptionPaneListener( panel )
            {
                public void handleSelection( int selection )
                {
                    // Only Cancel stops the worker. OK just hides the dialog while the upload
                    // keeps running.
                    if( selection == JOptionPane.CANCEL_OPTION )
                    {
                        worker.cancel( true );
                    }
                    baseFrame.setVisible( false );
                }
            } );
            baseFrame.getContentPane().removeAll();
            baseFrame.add( panel, BorderLayout.CENTER );
            // The content was swapped, so the dialog is laid out again at its current size without
            // pack().
            baseFrame.invalidate();
            baseFrame.validate();

            worker.execute();
        }
    }

    /**
     * A listener that forwards the integer value selected in an option pane to {@link #handleSelection(int)}.
     */
    private abstract class OptionPaneListener implements PropertyChangeListener
    {

        private JComponent panel;

        public OptionPaneListener( JComponent panel )
        {
            this.panel = panel;
        }

        /**
         * {@inheritDoc}
         */
        public void propertyChange( PropertyChangeEvent event )
        {
            // Option panes fire many property changes. Only a real Integer choice on this pane's
            // value property is passed on; null and UNINITIALIZED_VALUE are ignored.
            if( event.getSource() == panel && event.getPropertyName().equals( JOptionPane.VALUE_PROPERTY ) && event.getNewValue() != null
                && event.getNewValue() != JOptionPane.UNINITIALIZED_VALUE && event.getNewValue() instanceof Integer )
            {
                handleSelection( ( (Integer) event.getNewValue() ).intValue() );
            }
        }

        /**
         * Handles the selected option.
         *
         * @param selection - The value of the selected option. Check down at the
         *            {@link JOptionPane} what values are provided here.
         */
        public abstract void handleSelection( int selection );
    }

    /**
     * Class to remember the necessary information for a certain supervised file.
     *
     */
    private class SupervisionTask
    {

        /**
         * The attachment that is supposed to be supervised.
         */
        private AttachmentDescription attachment;
        /**
         * The reference file on which supervision is done
         */
        private File refFile;
        /**
         * Time the supervision was started / reset.
         */
        private long supervisionStart;
        /**
         * The size of the file at the start or the last reset of the supervision.
         */
        private long localFileSize;
        /**
         * The time the file was last modified at the start or the last reset of the supervision.
         */
        private long localTimestamp;
        /**
         * The storage type of the attachment, important to update the attachment data.
         */
        private AttachmentOwnerType storage;

        /**
         * Creates a new supervision task
         *
         * @param attachment - The attachment that is supposed to be supervised.
         * @param refFile - The file generated for attachment data access
         * @param storage - The type of the attachment, used to update the attachment data when a file change will be found.
         */
        public SupervisionTask( AttachmentDescription attachment, File refFile, AttachmentOwnerType storage )
        {
            this.attachment = attachment;
            this.refFile = refFile;
            this.storage = storage;
            this.reset( true );
        }

        /**
         * Test if the reference file of this task has been removed.
         *
         * @return true if the file has been removed
         */
        public boolean isRemoved()
        {
            return !refFile.exists();
        }

        /**
         * Test if the reference file of this task has been changed since this task had been initiated or reset.
         *
         * @return true if the file has been changed since the task has been initiated or reset.
         */
        public boolean hasChanged()
        {
            // Either a modification time after the supervision start or a size change counts as a
            // change. With the initial delay, a task created at t=10000 has start 12000, so a
            // write stamped 11000 with the same size is not reported.
            return (refFile.lastModified() > supervisionStart || refFile.length() != localFileSize);
        }

        /**
         * Resets the supervision, so the current status of the file will be the base for the supervision afterwards.
         *
         * @param initial - Flag, so the initial waiting time will be added.
         */
        public void reset( boolean initial )
        {
            // For a new task, adding 2000 ms ignores file writes made while the editor is opening
            // the file.
            this.supervisionStart = System.currentTimeMillis() + (initial ? INITIAL_SLEEP_TIME : 0);
            this.localTimestamp = refFile.lastModified();
            this.localFileSize = refFile.length();
        }

        /**
         * Tests if the timeout has been reached and deletes the reference file in that case.
         *
         * @return True when the timeout was reached and the file was deleted.
         */
        public boolean checkTimeout()
        {
            // The timeout counts from the last reset: 12 * 60 * 60 * 1000 = 43,200,000 ms. The
            // task is only reported as timed out if the delete succeeds.
            if( ( System.currentTimeMillis() > ( supervisionStart + MAX_SUPERVISION_TIME ) ) )
            {
                return refFile.delete();
            }
            return false;
        }
    }
}
