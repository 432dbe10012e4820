/*
 * Producer side of the attachment migration. Each instance takes directories from a shared queue
 * until it is empty and turns every file whose old path converts to an AttachmentKey into a queue
 * item with a checksum. Several readers can share both queues, because directories are taken with
 * a non-blocking poll and items are added with a blocking put on the bounded item queue. An
 * IOException is rethrown unchecked so that it reaches the thread group's handler, while an
 * interrupt makes the reader return quietly.
 */
package com.inet.helpdesk.plugins.setupwizard.migrators.attachments;

import com.inet.helpdesk.plugins.attachments.server.ChecksumUtils;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentFilePathBuilder;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;
import com.inet.logging.LogID;
import com.inet.setupwizard.api.SetupLogger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DirectoryReader implements Runnable {
    private BlockingQueue<AttachmentQueueItem> itemQueue;
    private ConcurrentLinkedQueue<Path> directoryQueue;
    private MigrationProgressTracker progressTracker;

    public DirectoryReader(
            BlockingQueue<AttachmentQueueItem> itemQueue, ConcurrentLinkedQueue<Path> directoryQueue,
            MigrationProgressTracker progressTracker ) {
        if( itemQueue == null ) {
            throw new IllegalArgumentException( "queue for attachments must not be null" );
        }
        if( directoryQueue == null ) {
            throw new IllegalArgumentException( "queue of directories to be processed must not be null" );
        }
        if( progressTracker == null ) {
            throw new IllegalArgumentException( "progress tracker must not be null" );
        }
        this.itemQueue = itemQueue;
        this.directoryQueue = directoryQueue;
        this.progressTracker = progressTracker;
    }

    @Override
    public void run() {
        LogID.setID( Thread.currentThread().getName() );

        while( true ) {
            // poll does not wait, and the queue is filled before the readers start, so null means
            // no work is left for this reader.
            Path directory = directoryQueue.poll();
            if( directory == null ) {
                // queue is empty => finish
                SetupLogger.LOGGER.debug( String.format( "%s finished successfully", Thread.currentThread().getName() ) );
                return;
            }

            SetupLogger.LOGGER.info( "Migrating directory " + directory.getFileName() );
            try {
                readDirectory( directory );
            } catch( IOException e ) {
                // Unchecked so that it ends the thread and reaches
                // MigrationThreadGroup.uncaughtException, which records it and interrupts the
                // other workers.
                throw new UncheckedIOException( e );
            } catch( InterruptedException e ) {
                SetupLogger.LOGGER
                        .debug( String.format( "%s ended because was interrupted while waiting.", Thread.currentThread().getName() ) );
                return;
            }
            if( Thread.currentThread().isInterrupted() ) {
                SetupLogger.LOGGER.debug( String.format( "%s ended because was interrupted.", Thread.currentThread().getName() ) );
                return;
            }
            // Called once a directory is fully queued, not once it is written; the tracker ignores
            // calls beyond the total.
            progressTracker.advanceProgress();
        }
    }

    private void readDirectory( Path source ) throws IOException, InterruptedException {

        try( DirectoryStream<Path> dirEntries = Files.newDirectoryStream( source ) ) {
            for( Path entry : dirEntries ) {
                AttachmentKey key = toAttachmentKey( entry );
                if( key != null ) {
                    String checksum = null;
                    // The whole file is read here to compute the checksum, and the writer opens it
                    // again for the content.
                    try( FileInputStream fileIs = new FileInputStream( entry.toFile() ) ) {
                        checksum = ChecksumUtils.computeChecksum( fileIs );
                    }
                    // Blocks while the item queue holds 20 items, which throttles this reader to
                    // the writer's pace. An interrupt during the wait throws InterruptedException.
                    itemQueue.put( new AttachmentQueueItem( entry, checksum, key ) );
                }
                // Checked per entry so that an interrupt stops the reader between files even when
                // put never has to wait.
                if( Thread.currentThread().isInterrupted() ) {
                    throw new InterruptedException();
                }
            }
        }
    }

    private AttachmentKey toAttachmentKey( Path path ) {
        // Subdirectories are skipped rather than descended into.
        if( Files.isDirectory( path ) ) {
            return null;
        }
        String pathString = path.toString();
        AttachmentKey key;
        try {
            // Any path the converter rejects with IllegalArgumentException yields null and is
            // skipped without error.
            key = AttachmentFilePathBuilder.convertOldPathToKey( pathString, AttachmentOwnerType.TicketAttachment );
        } catch( IllegalArgumentException e ) {
            // something else than an attachment
            key = null;
        }
        return key;
    }
}
