/*
 * Turns directory counts into a progress percentage for the wizard that stays below 98 until
 * finish() reports 100. Each update is pushed to the step's listener with a message built lazily.
 */
package com.inet.helpdesk.plugins.setupwizard.migrators.attachments;

import com.inet.classloader.I18nMessages;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.StepExecutionProgressInfo;
import com.inet.setupwizard.api.StepExecutionProgressListener;

public class MigrationProgressTracker {

    /**
     * Starting at -1 makes the first advanceProgress call yield 0 processed directories.
     */
    private int totalDirectories = 1;
    private int processedDirectories = -1;
    private int percent;
    private StepExecutionProgressListener listener;
    private I18nMessages messages = new I18nMessages( "com.inet.helpdesk.plugins.setupwizard.migrators.i18n.Translations", this );

    public MigrationProgressTracker( StepExecutionProgressListener stepExecutionProgressListener ) {
        if( stepExecutionProgressListener == null ) {
            throw new IllegalArgumentException( "stepExecutionProgressListener must not be null" );
        }
        listener = stepExecutionProgressListener;
    }

    public void setTotalDirectories( int totalDirectories ) {
        // Values below 1 become 1, so the percentage division never divides by zero.
        if( totalDirectories < 1 ) {
            totalDirectories = 1;
        }
        this.totalDirectories = totalDirectories;
    }

    public void finish() {
        percent = 100;
        StepExecutionProgressInfo progressInfo = new StepExecutionProgressInfo(
                percent, () -> messages.getMsg( "AttachmentsFinishedSuccessfully" ) );
        listener.progressInfoUpdated( progressInfo );
        SetupLogger.LOGGER.info( "[Attachments] Migration finished" );
    }

    /** call this method once a new directory is being processed */
    public synchronized void advanceProgress() {
        // Stops once processedDirectories reaches the total minus 1. With 4 directories the calls
        // give 0, 24, 49 and 73 percent and any further call is ignored, so the final directory
        // shows no update until finish().
        if( (processedDirectories + 1) >= totalDirectories ) {
            return;
        }
        processedDirectories++;
        // Integer division rounds down; for example 98 * 1 / 4 gives 24.
        percent = 98 * processedDirectories / totalDirectories;
        SetupLogger.LOGGER.info( String.format( "[Attachments] Processed ~%d%% of Attachments.", percent ) );
        StepExecutionProgressInfo progressInfo = new StepExecutionProgressInfo(
                percent, () -> messages.getMsg( "ProcessingDirectory", (processedDirectories + 1), totalDirectories ) );
        listener.progressInfoUpdated( progressInfo );
    }
}
