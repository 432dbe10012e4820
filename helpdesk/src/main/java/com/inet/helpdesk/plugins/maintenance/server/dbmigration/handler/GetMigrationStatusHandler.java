/*
 * Reports the progress of the migration held by the DbMigrationRunner singleton. When the status
 * carries an updater event, a copy of the status is returned whose job name comes from that event
 * in the caller's locale; all other fields are copied unchanged.
 */
package com.inet.helpdesk.plugins.maintenance.server.dbmigration.handler;

import com.inet.dbupdater.UpdaterEvent;
import com.inet.helpdesk.plugins.maintenance.server.dbmigration.runner.DbMigrationRunner;
import com.inet.helpdesk.plugins.maintenance.server.dbmigration.runner.DbMigrationStatus;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.maintenance.api.MaintenanceHandler;

public class GetMigrationStatusHandler extends MaintenanceHandler<Void, DbMigrationStatus> {

    public String getMethodName() {
        return "maintenance_dbmigration_getmigrationstatus";
    }

    @Override
    public DbMigrationStatus invoke( Void v ) throws ClientMessageException {
        var status = DbMigrationRunner.getInstance().getStatus();
        String currentJob = status.getCurrentJob();

        UpdaterEvent updaterEvent = status.getUpdaterEvent();
        // Without an updater event, the runner's own job name and status object are returned as
        // they are.
        if (updaterEvent != null) {
            currentJob = updaterEvent.getCurrentJobName( ClientLocale.getThreadLocale() );
            status = new DbMigrationStatus(status.isRunning(), status.isFinished(), status.getError(), currentJob, status.getProgress(), status.getTargetDB());
        }

        return status;
    }
}
