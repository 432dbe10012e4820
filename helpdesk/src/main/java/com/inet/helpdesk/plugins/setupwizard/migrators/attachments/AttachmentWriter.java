package com.inet.helpdesk.plugins.setupwizard.migrators.attachments;

import com.inet.helpdesk.plugins.attachments.server.AttachmentStatementProvider;
import com.inet.helpdesk.plugins.attachments.server.api.UpdateAttachmentForMigrationBackdoor;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;
import com.inet.logging.LogID;
import com.inet.setupwizard.api.SetupLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

/**
 * The single consumer of the item queue. It writes each file through updateBackdoor in
 * transactions of up to 500 files, updates the stored last-modified time, and deletes the source
 * files of a transaction once it is committed.
 */
public class AttachmentWriter implements Runnable {

    private BlockingQueue<AttachmentQueueItem> itemQueue;
    private UpdateAttachmentForMigrationBackdoor updateBackdoor;
    private Connection connection;
    private AttachmentStatementProvider statementProvider;
    private AttachmentTimestampUpdater lastModifiedUpdater;
    private final List<File> writtenFiles = new ArrayList<>();

    /**
     * The marker is recognized by identity (==), so its field values never matter. Only finished()
     * queues it.
     */
    private final static AttachmentQueueItem END_MARKER = new AttachmentQueueItem( Paths.get( "" ),
                    "the last item in queue to signal the end of the queue, and nothing more will come", null );

    public AttachmentWriter( BlockingQueue<AttachmentQueueItem> itemQueue, UpdateAttachmentForMigrationBackdoor updateBackdoor, Connection connection,
            AttachmentStatementProvider statementProvider, AttachmentTimestampUpdater lastModifiedUpdater ) {
        if( itemQueue == null ) {
            throw new IllegalArgumentException( "queue of attachments must not be null" );
        }
        if( updateBackdoor == null ) {
            throw new IllegalArgumentException( "direct attachment provider must not be null" );
        }
        if( connection == null ) {
            throw new IllegalArgumentException( "connection must not be null" );
        }
        if( statementProvider == null ) {
            throw new IllegalArgumentException( "attachment statement provider must not be null" );
        }
        if( lastModifiedUpdater == null ) {
            throw new IllegalArgumentException( "attachment last modified time updater must not be null" );
        }
        this.itemQueue = itemQueue;
        this.updateBackdoor = updateBackdoor;
        this.connection = connection;
        this.statementProvider = statementProvider;
        this.lastModifiedUpdater = lastModifiedUpdater;
    }

    @SuppressWarnings( "InfiniteLoopStatement" ) // while(true) is not infinite loop if it gets interrupted at some point
    @Override
    public void run() {
        LogID.setID( Thread.currentThread().getName() );
        int migratedCount = 0;

        try {
            // Auto-commit is off so that each batch commits as one unit. The finally block turns
            // it back on before closing.
            connection.setAutoCommit( false );
            // The statement provider uses this connection until the finally block resets it to
            // null.
            statementProvider.setConnection( connection, true );

            int filesUntilCommit = 0;
            // On failure up to 499 written files roll back; their source files are kept until the
            // commit.
            int filesPerCommit = 500;

            while( true ) {
                if( Thread.currentThread().isInterrupted() ) {
                    SetupLogger.LOGGER.debug( "Thread was interrupted" );
                    rollback();
                    return;
                }

                AttachmentQueueItem queueItem;
                try {
                    queueItem = itemQueue.take(); // wait for next queue item
                } catch( InterruptedException e ) {
                    SetupLogger.LOGGER.debug( "Thread was interrupted" );
                    rollback();
                    return;
                }

                if( queueItem == END_MARKER ) {
                    // finish and commit transaction when told to do so
                    connection.commit();
                    deleteWrittenFiles();
                    SetupLogger.LOGGER.info( String.format( "Migrated %d files", migratedCount ) );
                    SetupLogger.LOGGER.debug( String.format( "%s finished successfully", Thread.currentThread().getName() ) );
                    return;
                }

                writeAttachment( queueItem );
                migratedCount++;

                filesUntilCommit++;
                if( filesUntilCommit == filesPerCommit ) {
                    connection.commit();
                    deleteWrittenFiles();
                    SetupLogger.LOGGER.debug( "Commited transaction to database." );
                    // start a new transaction
                    filesUntilCommit = 0;
                }
            }
        } catch( IOException | SQLException e ) {
            // Rethrown unchecked so the thread group records it and the migration fails.
            rollback();

            throw new RuntimeException( e );
        } finally {
            statementProvider.resetConnectionToNull();
            try {
                try {
                    connection.setAutoCommit( true );
                } finally {
                    connection.close();
                }
            } catch( SQLException e ) {
                SetupLogger.LOGGER.warn( "Cannot set auto-commit to true again" );
                SetupLogger.LOGGER.warn( e );
            }
        }
    }

    private void rollback() {
        // Clearing the queue frees space, so a reader blocked in put is not left waiting on a
        // queue nobody drains.
        itemQueue.clear();
        writtenFiles.clear();
        SetupLogger.LOGGER.debug( "Rolling back transaction because of error." );
        try {
            connection.rollback();
        } catch( SQLException e ) {
            // a failed rollback is ignored
        }
    }

    /**
     * The order is: write to the database, close the stream, update the timestamp, then note the
     * file for deletion after the commit.
     */
    private void writeAttachment( AttachmentQueueItem queueItem ) throws IOException {
        File fileToWrite = queueItem.getPath().toFile();
        AttachmentKey key = queueItem.getAttachmentKey();
        try( FileInputStream oldStream = new FileInputStream( fileToWrite ) ) {
            updateBackdoor.updateTicketAttachment(
                    key.getOwnerId(), key.getStepId(), oldStream, key.getFileName(),
                    fileToWrite.lastModified(), fileToWrite.length(), queueItem.getChecksum(), false );

            // if an sql or IO exception occurs before we reach this point, the migration will fail
            // that is why it does not matter that the file stays on the disk drive at this point
        }
        lastModifiedUpdater.updateLastModified( key, fileToWrite );

        writtenFiles.add( fileToWrite );

    }

    /**
     * Deletes the source files of the committed transaction. The delete result is not checked.
     */
    private void deleteWrittenFiles() {
        for( File file : writtenFiles ) {
            file.delete();
        }
        writtenFiles.clear();
    }

    /** indicate that there are no more attachments to process and to end the migration. To allow, thread to exit gracefully */
    public void finished() throws InterruptedException {
        itemQueue.put( END_MARKER );
    }
}
