/*
 * Copies the persistence folder "mailtemplates" into "mailtemplates.zip" in the task directory and
 * writes it back on restore, reporting progress to the maintenance framework. execute lets
 * BackupHelper zip the folder and, on each progress callback, replaces the task details with a
 * single message holding the number of files handled so far. restore extracts the same zip into
 * the same persistence folder and forwards only the percentage. Both methods end by setting
 * progress to 100, and the zip name and folder name must match between them.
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

import javax.annotation.Nonnull;

/**
 * {@link BackupTask} of help desk email templates.
 */
public class MailTemplatesBackupTask implements BackupTask {

    @Override
    public String getKey() {
        // Details written in execute are stored under this key, so changing it also changes where
        // those details are found.
        return "helpdesk.mailtemplates";
    }

    @Override
    public String getTitle() {
        return HelpDeskMaintenanceServerPlugin.MSG.getMsg("backup.task.mailtemplates.title");
    }

    @Override
    public String getDescription() {
        return HelpDeskMaintenanceServerPlugin.MSG.getMsg("backup.task.mailtemplates.description");
    }

    @Override
    public URL getIconURL() {
        return MailTemplatesBackupTask.class.getResource("/com/inet/helpdesk/plugins/maintenance/server/images/email_templates_32.png");
    }

    @Override
    public void execute(Path taskPath, BackupRunningStatus runningStatus, BackupContentInformation contentInformation, ProgressUpdater progressUpdater)
            throws Throwable {
        BackupHelper backupHelper = new BackupHelper();
        Persistence persistence = Persistence.getInstance();

        // Source folder and zip name must match the ones used in restore, or restore opens a file
        // that execute never wrote.
        backupHelper.createZipFromFolderContent(persistence.resolve("mailtemplates"), taskPath.resolve("mailtemplates.zip"),
                                                new FileProgress() {
                    @Override
                    public void progressUpdate(int progressInPercent, int filesHandled) {
                        // Each callback builds a new one-element list, so the details always hold
                        // only the latest count, e.g. "25 files" after the last callback.
                        final String clientDetail = HelpDeskMaintenanceServerPlugin.MSG.getMsg("backup.task.mailtemplates.taskdetail", filesHandled);
                        contentInformation.putTaskDetails(getKey(), new ArrayList<String>() {{
                            add(clientDetail);
                        }});
                        progressUpdater.updateProgress(progressInPercent);
                    }

                });
        // Set to 100 after zipping, whatever percentage the helper reported last.
        progressUpdater.updateProgress(100);
    }

    @Override
    public void restore(Path taskPath, BackupRunningStatus runningStatus, ProgressUpdater progressUpdater, @Nonnull Version backupVersion)
            throws Throwable {

        BackupHelper backupHelper = new BackupHelper();
        Persistence persistence = Persistence.getInstance();

        Path mailTemplatesZipFile = taskPath.resolve("mailtemplates.zip");

        // Extracts into the live "mailtemplates" persistence folder that execute zipped.
        backupHelper.extractZipIntoFolder(mailTemplatesZipFile, persistence.resolve("mailtemplates"), false, new FileProgress() {
            @Override
            public void progressUpdate(int progressInPercent, int filesHandled) {
                // No task details are written on restore; the file count is ignored and only the
                // percentage is passed on.
                progressUpdater.updateProgress(progressInPercent);
            }
        });
        progressUpdater.updateProgress(100);
    }

    @Override
    public boolean isVersionSupportedForRestore(@Nonnull Version backupVersion) {
        // Backups from 22.10 up to the running application version can be restored; e.g. a 23.4
        // backup on a 23.10 server passes, while a 24.4 backup on that server does not.
        return backupVersion.isHigherOrEquals(new Version("22.10")) && ApplicationDescription.get().getVersion().isHigherOrEquals(backupVersion);
    }
}
