/*
 * Backs up all forms by zipping the "forms" folder of the recovery-enabled persistence into
 * forms.zip inside the task path. It restores them by extracting that zip back into the same
 * folder. During the backup, zip progress feeds both the progress updater and a localized count in
 * the content information under this task's key. After the restore, the forms manager is
 * hard-reset, and the task is offered only when the forms folder has children.
 */
package com.inet.helpdesk.plugins.forms.server.maintenance;

import com.inet.helpdesk.plugins.forms.server.FormsServerPlugin;
import com.inet.helpdesk.plugins.forms.server.api.FormsManager;
import com.inet.helpdesk.plugins.forms.server.internal.FormsManagerImpl;
import com.inet.maintenance.api.backup.BackupContentInformation;
import com.inet.maintenance.api.backup.BackupHelper;
import com.inet.maintenance.api.backup.BackupRunningStatus;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.maintenance.api.backup.FileProgress;
import com.inet.maintenance.api.backup.ProgressUpdater;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ApplicationDescription;
import com.inet.shared.utils.Version;

import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Backup of all forms.
 */
public class FormsBackupTask implements BackupTask {

  @Override
  public String getKey() {
    // Also used as the key for the task details written during execute.
    return "forms.forms";
  }

  @Override
  public String getTitle() {
    return FormsServerPlugin.MSG.getMsg("backup.task.forms.title");
  }

  @Override
  public String getDescription() {
    return FormsServerPlugin.MSG.getMsg("backup.task.forms.description");
  }

  @Override
  public URL getIconURL() {
    return FormsBackupTask.class.getResource("/com/inet/helpdesk/plugins/forms/server/forms_plugin_48.png");
  }

  @Override
  public void execute(Path taskPath, BackupRunningStatus runningStatus, BackupContentInformation contentInformation, ProgressUpdater progressUpdater) throws Throwable {
    BackupHelper backupHelper = new BackupHelper();
    var persistence = Persistence.getRecoveryEnabledInstance();
    backupHelper.createZipFromFolderContent(persistence.resolve("forms"),
                                            taskPath.resolve("forms.zip"),
                                            new FileProgress() {
                                              @Override
                                              public void progressUpdate(int progress, int currentCount) {
                                                // Each callback rebuilds the detail as a one-element
                                                // list holding the localized message with the
                                                // current file count.
                                                String countString = FormsServerPlugin.MSG.getMsg("backup.task.forms.taskdetail", currentCount);
                                                contentInformation.putTaskDetails(getKey(), new ArrayList<>(List.of(countString)));
                                                progressUpdater.updateProgress(progress);
                                              }
                                            });
    // Sets 100 after zipping returns, whatever value the last callback reported.
    progressUpdater.updateProgress(100);
  }

  @Override
  public void restore(Path taskPath, BackupRunningStatus runningStatus, ProgressUpdater progressUpdater, @Nonnull Version backupVersion) throws Throwable {
    BackupHelper backupHelper = new BackupHelper();
    var persistence = Persistence.getRecoveryEnabledInstance();
    var zipPath = taskPath.resolve("forms.zip");
    var destinationEntry = persistence.resolve("forms");
    // Only the first callback value is passed on as progress; the count is dropped.
    backupHelper.extractZipIntoFolder(zipPath,
                                      destinationEntry,
                                      true,
                                      (i, c) -> progressUpdater.updateProgress(i));
    ((FormsManagerImpl) FormsManager.getInstance()).hardReset();
    progressUpdater.updateProgress(100);
  }

  @Override
  public boolean isSupported() {
    var persistence = Persistence.getRecoveryEnabledInstance();
    var entry = persistence.resolve("forms");
    // True only if the forms folder holds at least one entry; an empty folder hides the task.
    return entry.getChildren().size() > 0;
  }

  @Override
  public String getWarningMessage() {
    return FormsServerPlugin.MSG.getMsg("backup.task.forms.warningMsg");
  }

  @Override
  public boolean isVersionSupportedForRestore(@Nonnull Version backupVersion) {
    // Both checks must pass. A backup of 24.10 on a 24.10 server is accepted. A 25.1 backup on a
    // 24.10 server fails the second check, and a backup below 24.10 fails the first.
    return backupVersion.isHigherOrEquals(new Version("24.10")) &&
        ApplicationDescription.get().getVersion().isHigherOrEquals(backupVersion);
  }
}
