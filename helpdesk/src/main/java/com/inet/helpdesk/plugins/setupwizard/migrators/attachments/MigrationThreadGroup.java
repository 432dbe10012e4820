/*
 * Records an uncaught exception from any migration thread and interrupts every thread in the group
 * so the others stop; the control thread reads the error with getError after joining.
 */
package com.inet.helpdesk.plugins.setupwizard.migrators.attachments;

import com.inet.setupwizard.api.SetupLogger;

public class MigrationThreadGroup extends ThreadGroup {
    private Throwable uncaughtError;

    public MigrationThreadGroup() {
        super( "Attachment Migration" );
    }

    @Override
    public void uncaughtException( Thread t, Throwable e ) {

        SetupLogger.LOGGER.error( "An error occurred while migrating attachments." );
        SetupLogger.LOGGER.error( e );
        interrupt();
        uncaughtError = e;
    }

    public Throwable getError() {
        return uncaughtError;
    }
}
