/*
 * Moves attachment files from the old on-disk directory layout into storage through a
 * producer/consumer pipeline. migrate resolves the source directory and collects its attachment
 * subdirectories into a shared queue. It then starts two DirectoryReader threads, which poll that
 * queue and push one item per file into a bounded item queue, and one AttachmentWriter thread,
 * which drains that queue into the database. All three run in one MigrationThreadGroup, whose
 * recorded uncaught error decides after the joins between failMigration, which always throws
 * MigrationException, and reportSuccess. The progress tracker is shared by this control thread and
 * both readers.
 */
package com.inet.helpdesk.plugins.setupwizard.migrators.attachments;

import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.plugins.attachments.server.AttachmentStatementProvider;
import com.inet.helpdesk.plugins.attachments.server.api.UpdateAttachmentForMigrationBackdoor;
import com.inet.helpdesk.plugins.setupwizard.migrators.MigrationException;
import com.inet.helpdesk.plugins.setupwizard.migrators.i18n.MigratorMessages;
import com.inet.persistence.Persistence;
import com.inet.persistence.file.FilePersistence;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.StepExecutionWarnings;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class AttachmentMigrator {
    /**
     * Capacity 20 caps how far the readers can run ahead of the single writer, because put blocks
     * while 20 items are waiting. Both readers put into it and the writer takes from it.
     */
    private BlockingQueue<AttachmentQueueItem> itemQueue = new LinkedBlockingQueue<>( 20 );
    private UpdateAttachmentForMigrationBackdoor updateBackdoor;
    /**
     * Handed to the AttachmentWriter, which switches it to manual commit and closes it when its
     * run ends.
     */
    private Connection connection;
    private AttachmentStatementProvider statementProvider;
    private MigrationProgressTracker progressTracker;

    public AttachmentMigrator( UpdateAttachmentForMigrationBackdoor updateBackdoor, AttachmentStatementProvider statementProvider,
            Connection connection, MigrationProgressTracker progressTracker ) {
        this.updateBackdoor = updateBackdoor;
        this.statementProvider = statementProvider;
        this.connection = connection;
        this.progressTracker = progressTracker;
    }

    /**
     * @param hubRootDir the parent directory of the Attachment-Subdirectories
     */
    public void migrate( Path hubRootDir ) throws MigrationException {
        SetupLogger.LOGGER.info(
                "[Attachments] Migrating old attachments structure - this may take some minutes or even hours depending on the amount of attachments,"
                        + " the speed of the disk drive and the speed of the database." );
        long startTimestamp = System.currentTimeMillis();

        // A configured AttachmentFilePath takes precedence, and only a null or empty value falls
        // back to hubRootDir.
        String attachmentBaseDir = ConfigurationManager.getInstance().getCurrent().get( "AttachmentFilePath" );
        if( attachmentBaseDir == null || attachmentBaseDir.length() == 0 ) {
            Path root = hubRootDir;
            attachmentBaseDir = root.toString();
        }

        // A relative configured path is resolved against the process working directory here.
        Path attachmentsDir = Paths.get( attachmentBaseDir ).toAbsolutePath();

        // An existing plain file aborts with an exception. A missing path is not an error:
        // checkDirectoryExists below ends the step with only a warning.
        if( Files.exists( attachmentsDir ) ) {
            if( !Files.isDirectory( attachmentsDir ) ) {
                failMigration( attachmentsDir, "Attachment directory path denotes file instead of directory." );
                return;
            }
        }

        SetupLogger.LOGGER.info( String.format( "[Attachments] Attachments dir to migrate is: %s", attachmentsDir.toAbsolutePath().toString() ) );

        if( !checkDirectoryExists( attachmentsDir ) ) {
            return;
        }

        ConcurrentLinkedQueue<Path> subDirQueue = listSubdirectories( attachmentsDir );

        // The tracker raises zero to 1, but the empty case returns just below anyway.
        progressTracker.setTotalDirectories( subDirQueue.size() );

        SetupLogger.LOGGER.info( String.format( "[Attachments] Found %d subdirectories to migrate", subDirQueue.size() ) );

        if( subDirQueue.size() == 0 ) {
            progressTracker.finish();
            return;
        }

        // Moves the tracker from its start value -1 to 0, so it reports 0% before any reader
        // starts; each reader then advances once per finished directory.
        progressTracker.advanceProgress();

        MigrationThreadGroup threadGroup = new MigrationThreadGroup();

        // Both readers poll the same ConcurrentLinkedQueue, which is filled completely before they
        // start, so an empty poll means every directory has been taken.
        Thread dirReader1 = new Thread( threadGroup, new DirectoryReader( itemQueue, subDirQueue, progressTracker ), "Attachments-Read-1" );
        Thread dirReader2 = new Thread( threadGroup, new DirectoryReader( itemQueue, subDirQueue, progressTracker ), "Attachments-Read-2" );

        AttachmentTimestampUpdater timestampUpdater = new AttachmentTimestampUpdater( statementProvider );

        AttachmentWriter attachmentWriter = new AttachmentWriter( itemQueue, updateBackdoor, connection, statementProvider, timestampUpdater );
        Thread attachmentWriterThread = new Thread( threadGroup, attachmentWriter, "Attachments-Migration" );

        dirReader1.start();
        dirReader2.start();
        attachmentWriterThread.start();

        try {
            SetupLogger.LOGGER.debug( "[Attachments] Waiting for Read-Threads to finish" );
            // Readers end when the directory queue is empty, or earlier when the thread group
            // interrupts them after an uncaught error.
            dirReader1.join();
            dirReader2.join();

            // The writer stays alive until it takes END_MARKER, so it is already dead here only if
            // it failed or was interrupted. finished() uses put, so it blocks while the queue is
            // full and the writer is still draining it.
            if( attachmentWriterThread.isAlive() ) {
                attachmentWriter.finished();
                SetupLogger.LOGGER.debug( "[Attachments] Waiting for Migrate-Thread to finish" );
                attachmentWriterThread.join();
            }
        } catch( InterruptedException e ) {
            // Interrupts both readers and the writer; the writer then rolls back its open
            // transaction.
            threadGroup.interrupt();

            SetupLogger.LOGGER.fatal( "[Attachments] Control-Thread was interrupted. Cannot proceed with migration." );
            SetupLogger.LOGGER.fatal( e );

            failMigration( attachmentsDir, String.format(
                    "Control-Thread was interrupted. Cannot proceed with migration: %s", e.getMessage() ) );
        }

        // An uncaught exception from any worker is recorded by the thread group and becomes a
        // MigrationException here. An example is the RuntimeException the writer wraps around an
        // SQLException.
        if( threadGroup.getError() != null ) {
            failMigration( attachmentsDir, threadGroup.getError().getMessage() );
        } else {
            reportSuccess( startTimestamp, attachmentsDir );
        }
    }

    /**
     * Returns false after marking progress complete and raising a step warning, so a missing
     * directory counts as nothing to migrate rather than as a failure.
     */
    private boolean checkDirectoryExists( Path attachmentsDir ) throws MigrationException {
        if( !Files.exists( attachmentsDir ) ) {
            SetupLogger.LOGGER.info( "[Attachments] Attachments dir does not exist." );
            progressTracker.finish();
            StepExecutionWarnings.get()
                    .warn( () -> MigratorMessages.getMsg( "attachments.attDirNotExists", attachmentsDir ) );
            return false;
        }
        return true;
    }

    /**
     * Runs only when no worker recorded an error. The writer has already deleted the committed
     * files, and what remains of the old tree is handed to the relocator.
     */
    private void reportSuccess( long startTimestamp, Path attachmentsDir ) {
        SetupLogger.LOGGER.info( "[Attachments] Migration finished successfully" );

        Path relocatedDirectories;
        // With file persistence the leftovers go under the Attachments subfolder of its folder;
        // otherwise the relative name resolves against the working directory.
        if( Persistence.getInstance() instanceof FilePersistence ) {
            FilePersistence persistence = (FilePersistence)Persistence.getInstance();
            relocatedDirectories = persistence.getPersistenceFolder().resolve( "Attachments" )
                    .resolve( "old_attachment_directory_after_migration" );
        } else {
            relocatedDirectories = Paths.get( "old_attachment_directory_after_migration" );
        }
        AttachmentDirectoryRelocator relocator = new AttachmentDirectoryRelocator( attachmentsDir, relocatedDirectories, SetupLogger.LOGGER );
        relocator.relocateOldDirectories();

        long endTimestamp = System.currentTimeMillis();

        SetupLogger.LOGGER.info( String.format( "[Attachments] Migrated all in %d ms", endTimestamp - startTimestamp ) );

        progressTracker.finish();
    }

    /**
     * Logs recovery advice and appends the same three lines to the message before throwing. It
     * always throws, so every call ends the caller with that MigrationException.
     */
    private String failMigration( Path attachmentsDir, String errorMessage ) throws MigrationException {
        SetupLogger.LOGGER.error( "[Attachments] Migration was not successful" );
        SetupLogger.LOGGER.error(
                "[Attachments] Please fix the issue and restart the setup. It is recommended to restore your Attachments from the backup." );
        SetupLogger.LOGGER.error(
                "[Attachments] If you restore your Attachments before next server-start, the re-migration of already migrated files will take ~3 times longer." );
        SetupLogger.LOGGER.error(
                "[Attachments] If you do not restore your Attachments, the migration will continue where it has stopped, but the Attachments from the last transaction will most likely be lost." );

        errorMessage += "\n Please fix the issue and restart the setup. It is recommended to restore your Attachments from the backup.";
        errorMessage +=
                "\n If you restore your Attachments before next server-start, the re-migration of already migrated files will take ~3 times longer.";
        errorMessage +=
                "\n If you do not restore your Attachments, the migration will continue where it has stopped, but the Attachments from the last transaction will most likely be lost.";

        throw new MigrationException( errorMessage );
    }

    /**
     * Keeps only entries whose file name AttachmentDirectoryNames accepts; whether an entry is a
     * directory is not checked here. An IOException while listing becomes a MigrationException
     * through failMigration.
     */
    private ConcurrentLinkedQueue<Path> listSubdirectories( Path attachmentsPath ) throws MigrationException {
        try {
            ConcurrentLinkedQueue<Path> accumulator = new ConcurrentLinkedQueue<>();
            try( DirectoryStream<Path> dirContent = Files.newDirectoryStream( attachmentsPath ) ) {
                for( Path entry : dirContent ) {
                    boolean isAttchmentDir = AttachmentDirectoryNames.isAttachmentDirectoryName( entry.getFileName().toString() );
                    if( isAttchmentDir ) {
                        accumulator.add( entry );
                    }
                }
            }
            return accumulator;
        } catch( IOException e ) {
            SetupLogger.LOGGER.error( e );

            failMigration( attachmentsPath, String.format(
                    "Cannot start attachment migration: %s", e.getMessage() ) );

            return null;
        }
    }
}
