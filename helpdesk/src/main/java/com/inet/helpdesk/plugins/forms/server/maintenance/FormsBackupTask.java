/*
 * Backs up and restores the whole forms storage folder as a single zip archive in the backup temp
 * directory. execute zips the persistence entry "forms" into forms.zip and stores the current file
 * count as this task's detail line. restore extracts that same archive back into "forms" and then
 * hard-resets the forms manager under a privileged account scope. Both directions depend on the
 * shared archive name, and restore accepts only backups from 24.10 up to the running application
 * version.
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
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * {@link BackupTask} for Forms Configuration
 *
 */
public class FormsBackupTask implements BackupTask
{

  @Override
  public String getKey()
  {
    // Key under which the progress callback in execute stores this task's detail lines, read back
    // through getKey().
    return "forms.forms";
  }

  @Override
  public String getTitle()
  {
    return FormsServerPlugin.MSG.getMsg( "backup.task.forms.title" );
  }

  @Override
  public String getDescription()
  {
    return FormsServerPlugin.MSG.getMsg( "backup.task.forms.description" );
  }

  @Override
  public URL getIconURL()
  {
    return FormsBackupTask.class.getResource( "/com/inet/helpdesk/plugins/forms/server/forms_plugin_48.png" );
  }

  @Override
  public void execute( Path tempDir, BackupRunningStatus status, BackupContentInformation contentInformation,
                       ProgressUpdater progressUpdater )
    throws Throwable
  {
    BackupHelper backupHelper = new BackupHelper();

    Persistence persistence = Persistence.getRecoveryEnabledInstance();
    // The archive name must match the one restore resolves in tempDir, otherwise restore finds
    // nothing to extract.
    backupHelper.createZipFromFolderContent( persistence.resolve( "forms" ), tempDir.resolve( "forms.zip" ),
                                             new FileProgress()
                                             {
                                               @Override
                                               public void progressUpdate( int percent, int numberFiles )
                                               {
                                                 // Each callback replaces the task details with a
                                                 // one-element list, so only the latest file count is
                                                 // kept, not a history.
                                                 String detail = FormsServerPlugin.MSG.getMsg( "backup.task.forms.taskdetail", numberFiles );
                                                 List<String> details = new ArrayList<String>( List.of( detail ) );
                                                 contentInformation.putTaskDetails( getKey(), details );
                                                 progressUpdater.updateProgress( percent );
                                               }
                                             } );
    // Sets progress to 100 at the end even if the last callback reported less.
    progressUpdater.updateProgress( 100 );
  }

  @Override
  public void restore( Path tempDir, BackupRunningStatus status, ProgressUpdater progressUpdater,
                       @Nonnull Version version )
    throws Throwable
  {
    BackupHelper backupHelper = new BackupHelper();

    Persistence persistence = Persistence.getRecoveryEnabledInstance();
    Path zipPath = tempDir.resolve( "forms.zip" );
    PersistenceEntry targetEntry = persistence.resolve( "forms" );
    // Extraction progress is forwarded unchanged; unlike execute, no task details are written
    // during restore.
    backupHelper.extractZipIntoFolder( zipPath, targetEntry, true, ( percent, numberFiles ) -> {
      progressUpdater.updateProgress( percent );
    } );
    // The reset runs only after extraction has finished, so it acts on the restored files. The
    // privileged scope is closed by try-with-resources right after the call, and the cast requires
    // the manager instance to be a FormsManagerImpl.
    try(UserAccountScope userAccountScope = UserAccountScope.createPrivileged())
    {
      ((FormsManagerImpl)FormsManager.getInstance()).hardReset();
    }
    progressUpdater.updateProgress( 100 );
  }

  @Override
  public String getWarningMessage()
  {
    return FormsServerPlugin.MSG.getMsg( "backup.task.forms.warningMsg" );
  }

  @Override
  public boolean isVersionSupportedForRestore( @Nonnull Version version )
  {
    // Example: a 24.10 backup restored on a 25.4 application passes both checks; a 24.4 backup
    // fails the lower bound, and a 25.10 backup on a 25.4 application fails the upper bound.
    return version.isHigherOrEquals( new Version( "24.10" ) ) && ApplicationDescription.get().getVersion().isHigherOrEquals( version );
  }
}
