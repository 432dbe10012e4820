/*
 * Backs up and restores the persistence "Client" folder through a zip file named client.zip in the
 * task's temporary directory. execute zips the folder content with BackupHelper and, on each
 * progress callback, reports both a percentage and a localized detail line naming the files done
 * so far. restore extracts the same archive back into the folder. Both methods finish by setting
 * progress to 100.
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
import com.inet.persistence.PersistenceEntry;

import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;

/**
 * Provides backup services for the /Client folder, which is stored as a zip file.
 *
 */
public class ClientBackupTask implements BackupTask {

    @Override
    public String getKey() {
        // This key is also used in execute to file the task details under this task.
        return "helpdesk.client";
    }

    @Override
    public String getTitle() {
        return HelpDeskMaintenanceServerPlugin.MSG.getMsg("backup.task.client.title");
    }

    @Override
    public String getDescription() {
        return HelpDeskMaintenanceServerPlugin.MSG.getMsg("backup.task.client.description");
    }

    @Override
    public URL getIconURL() {
        return ClientBackupTask.class.getResource("/com/inet/helpdesk/plugins/maintenance/server/images/client_directory_32.png");
    }

    @Override
    public void execute(Path tempDirectory, BackupRunningStatus runningStatus, BackupContentInformation contentInformation, ProgressUpdater progressUpdater) throws Throwable {
        BackupHelper backup = new BackupHelper();
        Persistence persistence = Persistence.getInstance();

        // The archive name must match the one restore reads, otherwise a restore would not find
        // this backup's content.
        backup.createZipFromFolderContent(persistence.resolve("Client"), tempDirectory.resolve("client.zip"), new FileProgress() {
            @Override
            public void progressUpdate(int progressInPercent, int filesDone) {
                final String clientDetail = HelpDeskMaintenanceServerPlugin.MSG.getMsg("backup.task.client.taskdetail", filesDone);
                // A fresh one-element list holding only the latest file count is passed on each
                // callback.
                contentInformation.putTaskDetails(getKey(), new ArrayList<String>() {
                    {
                        add(clientDetail);
                    }
                });
                progressUpdater.updateProgress(progressInPercent);
            }
        });
        // Sets progress to 100 after the zip call returns, whatever percentage the last callback
        // reported.
        progressUpdater.updateProgress(100);
    }

    @Override
    public void restore(Path tempDirectory, BackupRunningStatus runningStatus, ProgressUpdater progressUpdater) throws Throwable {
        BackupHelper backup = new BackupHelper();
        Persistence persistence = Persistence.getInstance();

        Path zipFileOrFolder = tempDirectory.resolve("client.zip");
        PersistenceEntry targetDirectory = persistence.resolve("Client");

        backup.extractZipIntoFolder(zipFileOrFolder, targetDirectory, false, new FileProgress() {
            @Override
            public void progressUpdate(int progressInPercent, int filesDone) {
                // Restore passes on only the percentage; unlike execute, it records no task
                // details.
                progressUpdater.updateProgress(progressInPercent);
            }
        });
        progressUpdater.updateProgress(100);
    }

}
