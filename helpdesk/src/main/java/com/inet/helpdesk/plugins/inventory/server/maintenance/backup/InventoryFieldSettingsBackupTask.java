/*
 * Backs up the asset field settings into one zip archive in the task directory and restores them
 * from it. Each setting becomes one entry, named by the setting key and holding the setting's map
 * as JSON. execute records the total and custom counts as task details before writing, then
 * reports progress after each entry. restore runs in a privileged scope inside a single batch
 * modification of the field settings manager. Keys that do not exist are added as new custom
 * fields, and existing ones are updated unless their custom flags conflict. Only backups from
 * version 23.10 or later can be restored.
 */
package com.inet.helpdesk.plugins.inventory.server.maintenance.backup;

import com.inet.fieldsettings.api.model.GenericFieldSetting;
import com.inet.fieldsettings.user.UserFieldSettingsManager;
import com.inet.helpdesk.plugins.inventory.server.api.AssetFieldSettingsManager;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.lib.json.Json;
import com.inet.logging.LogManager;
import com.inet.maintenance.api.backup.BackupContentInformation;
import com.inet.maintenance.api.backup.BackupRunningStatus;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.maintenance.api.backup.ProgressUpdater;
import com.inet.shared.utils.Version;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class InventoryFieldSettingsBackupTask implements BackupTask {

  @Override
  public String getKey() {
    // The same key registers the task details in execute, so changing it also changes where those
    // details are stored.
    return "inventoryfieldsettingsbackup";
  }

  @Override
  public String getTitle() {
    return AssetManager.MSG.getMsg( "maintenance.backuptask.title");
  }

  @Override
  public String getDescription() {
    return AssetManager.MSG.getMsg("maintenance.backuptask.description");
  }

  @Override
  public URL getIconURL() {
    return InventoryFieldSettingsBackupTask.class.getResource("/com/inet/helpdesk/plugins/inventory/server/images/config_category_fields.png");
  }

  @Override
  public void execute(Path taskPath, BackupRunningStatus runningStatus,
          BackupContentInformation contentInformation, ProgressUpdater progressUpdater) throws Throwable {
    final AssetFieldSettingsManager assetFieldSettingsManager = AssetFieldSettingsManager.getInstance();
    List<GenericFieldSetting> assetFieldSettings = assetFieldSettingsManager.getSettings();

    // add information about backup process
    ArrayList<String> details = new ArrayList<>();
    details.add(AssetManager.MSG.getMsg( "maintenance.backuptask.details.total", assetFieldSettings.size()));
    details.add(UserFieldSettingsManager.USER_TRANSLATIONS.getMsg( "backuptask.userfields.details.customFields",
            assetFieldSettings.stream().filter((o)->o.isCustom()).count()));
    // Details are stored before the archive is written, so they describe the settings list read at
    // the start even if writing fails later.
    contentInformation.putTaskDetails(getKey(), details);

    int count = 0;
    // execute and restore both use the file name "assetfieldsettings.zip" inside taskPath, so
    // renaming it in one place breaks restore.
    try(FileOutputStream out = new FileOutputStream( taskPath.resolve( "assetfieldsettings.zip").toFile() );
        ZipOutputStream zip = new ZipOutputStream(out)
    ) {
      for(GenericFieldSetting assetFieldSetting : assetFieldSettings) {
        Map<String, String> assetFieldSettingMap = assetFieldSetting.toMap(assetFieldSettingsManager);

        try {
          // The entry name is the setting key, and restore reads it back as the key; two settings
          // with the same key would make ZipOutputStream throw a ZipException for a duplicate
          // entry.
          ZipEntry zipEntry = new ZipEntry(assetFieldSetting.getKey());
          zip.putNextEntry( zipEntry );
          new Json().toJson( assetFieldSettingMap, zip );
        } finally {
          // Closing in finally ends the current entry even when serialization throws, before the
          // exception leaves the loop.
          zip.closeEntry();
        }
        count++;
        // This is an integer percentage: for example, the 3rd of 7 settings gives 300 / 7 = 42,
        // and the last entry always gives 100. The loop only runs for a non-empty list, so the
        // divisor is never zero here.
        progressUpdater.updateProgress( (count * 100) / assetFieldSettings.size() );
      }
    }
  }

  @Override
  public void restore( Path taskPath, BackupRunningStatus runningStatus,
          ProgressUpdater progressUpdater, Version backupVersion ) throws Throwable {
    AssetFieldSettingsManager assetFieldSettingsManager = AssetFieldSettingsManager.getInstance();
    try (UserAccountScope scope = UserAccountScope.createPrivileged();) {
      // The lambda cannot throw IOException, so read failures are wrapped in UncheckedIOException
      // at the end of this block.
      assetFieldSettingsManager.doBatchModification(() -> {
        try (
                FileInputStream in = new FileInputStream( taskPath.resolve( "assetfieldsettings.zip" ).toFile() );
                ZipInputStream zip = new ZipInputStream( in )
        ) {
          ZipEntry zipEntry;
          while( (zipEntry = zip.getNextEntry()) != null ) {
            try {
              String key = zipEntry.getName();
              // Reads only the current entry's bytes, because ZipInputStream stops at the entry
              // boundary.
              Map<String, String> map = new Json().fromJson( zip, Map.class );

              if (assetFieldSettingsManager.getSetting(key) == null) {
                // A key that is unknown locally is always created as a custom field from the
                // backed-up map.
                assetFieldSettingsManager.addNewCustomField(key, map);
              } else {
                String isCustomInBackup = map.get("fieldsettingsIsCustom");
                boolean isCustom = assetFieldSettingsManager.getSetting(key).isCustom();
                // The setting is skipped when the backup lacks "fieldsettingsIsCustom", or when
                // the backup marks it custom but the local setting is not custom. For example,
                // backup "false" with a local custom field passes and gets updated.
                if (isCustomInBackup == null || (!isCustom && Boolean.valueOf(isCustomInBackup))) {
                  LogManager.getLogger( "Maintenance" ).warn(
                          String.format("[Backup] Cannot restore asset field setting %s, because in the backup file custom=%s, but here custom=%s. This cannot be changed and properties cannot be converted.  ",
                                  key, isCustomInBackup, String.valueOf(isCustom)));
                } else {
                  assetFieldSettingsManager.updateSetting(key, map);
                }
              }
            } finally {
              // The entry is closed in finally, so the next getNextEntry starts cleanly, and a
              // failing entry is closed before the exception propagates.
              zip.closeEntry();
            }
          }
        } catch (IOException e) {
          throw new UncheckedIOException( e );
        }
      });
    }
  }

  @Override
  public boolean isVersionSupportedForRestore(Version backupVersion)
  {
    // For example, a backup from 23.4 is rejected, while 23.10 and later are accepted.
    return backupVersion.isHigherOrEquals(new Version("23.10"));
  }
}
