/*
 * Copies the persistence folder "print" into "print.zip" in the task directory and extracts it
 * back into that folder on restore. During execute, each progress callback from BackupHelper
 * formats a count message into the detailReports field and then calls setDetails, which publishes
 * that field as the task's details. Because the message is kept on the instance, execute first
 * clears it so that an earlier run's text is not reported. restore forwards only percentages, and
 * both methods finish by setting progress to 100.
 */
package com.inet.helpdesk.plugins.maintenance.server.backup.tasks;

import com.inet.helpdesk.plugins.maintenance.HelpDeskMaintenanceServerPlugin;
import com.inet.maintenance.api.backup.BackupContentInformation;
import com.inet.maintenance.api.backup.BackupHelper;
import com.inet.maintenance.api.backup.BackupRunningStatus;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.maintenance.api.backup.FileProgress;
import com.inet.maintenance.api.backup.ProgressUpdater;
import com.inet.persistence.Persistence;
import com.inet.plugin.ApplicationDescription;
import com.inet.shared.utils.Version;

import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

/**
 * {@link BackupTask} for reports
 */
public class ReportsBackupTask implements BackupTask {

    /**
     * Latest formatted count message, shared between the progress callback in execute and
     * setDetails; null until the first callback of a run.
     */
    private String detailReports;

    @Override
    public String getKey() {
        return "helpdesk.reports";
    }

    @Override
    public String getTitle() {
        return HelpDeskMaintenanceServerPlugin.MSG.getMsg("backup.task.report.title");
    }

    @Override
    public String getDescription() {
        return HelpDeskMaintenanceServerPlugin.MSG.getMsg("backup.task.report.description");
    }

    @Override
    public URL getIconURL() {
        return ReportsBackupTask.class.getResource("/com/inet/helpdesk/plugins/maintenance/server/images/reports_32.png");
    }

    @Override
    public void execute(Path taskPath, BackupRunningStatus runningStatus, BackupContentInformation contentInformation, ProgressUpdater progressUpdater)
            throws Throwable {
        BackupHelper backupHelper = new BackupHelper();
        Persistence persistence = Persistence.getInstance();
        // Cleared at the start of every run so setDetails does not report a count left over from
        // an earlier execute on the same instance.
        detailReports = null;

        // TODO: - check if we need to backup the 'print_default.css'
        //       - check if the persistence path 'print' is correct

        AtomicInteger reportsCount = new AtomicInteger(0);

        // Folder "print" and zip name "print.zip" must match the ones restore uses.
        backupHelper.createZipFromFolderContent(persistence.resolve("print"), taskPath.resolve("print.zip"),
                                                new FileProgress() {
                    @Override
                    public void progressUpdate(int progressInPercent, int filesHandled) {
                        // The count shown is reportsCount plus filesHandled; reportsCount starts
                        // at 0 and is not changed here, so 12 handled files give 12.
                        detailReports = HelpDeskMaintenanceServerPlugin.MSG.getMsg("backup.task.report.taskdetail.reports", reportsCount.get() + filesHandled);
                        // Details are replaced on every callback, so the last callback's count is
                        // what remains.
                        setDetails(contentInformation);
                        progressUpdater.updateProgress(progressInPercent);
                    }

                });

        // Forces completion after zipping, regardless of the last percentage reported by the
        // helper.
        progressUpdater.updateProgress(100);
    }

    /**
     * Set the results of the backup to the {@link BackupContentInformation} instance.
     *
     * @param contentInformation the {@link BackupContentInformation} instance
     */
    private void setDetails(BackupContentInformation contentInformation) {
        // A new list each time, so repeated calls replace the details rather than add to them.
        ArrayList<String> details = new ArrayList<>();
        if (detailReports != null) {
            details.add(detailReports);
        }
        // Called even when detailReports is null, in which case an empty list is stored under the
        // task key.
        contentInformation.putTaskDetails(getKey(), details);
    }

    @Override
    public void restore(Path taskPath, BackupRunningStatus runningStatus, ProgressUpdater progressUpdater, @Nonnull Version backupVersion)
            throws Throwable {
        BackupHelper backupHelper = new BackupHelper();
        Persistence persistence = Persistence.getInstance();

        Path reportsZipFile = taskPath.resolve("print.zip");
        // Extracts into the same "print" folder execute zipped; only the percentage is forwarded.
        backupHelper.extractZipIntoFolder(reportsZipFile, persistence.resolve("print"), false, new FileProgress() {
            @Override
            public void progressUpdate(int progressInPercent, int filesHandled) {
                progressUpdater.updateProgress(progressInPercent);
            }
        });
        progressUpdater.updateProgress(100);
    }

    @Override
    public boolean isVersionSupportedForRestore(@Nonnull Version backupVersion) {
        // Accepts backups from 8.3 up to the running application version, never a backup newer
        // than the server.
        return backupVersion.isHigherOrEquals(new Version("8.3")) && ApplicationDescription.get().getVersion().isHigherOrEquals(backupVersion);
    }
}
