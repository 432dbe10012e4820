/*
 * Saves every ticket field setting as one JSON entry in "ticketfieldsettings.zip", named by the
 * setting's key, and reads them back on restore. execute first records the total and custom-field
 * counts as task details, then writes one entry per setting, converting each to a map while a
 * privileged user account scope is open, and updates progress after each entry. restore runs
 * entirely inside the manager's batch modification: unknown keys become new custom fields, known
 * keys are updated, and entries whose custom flag cannot be reconciled are logged and skipped.
 * Unlike the other tasks, the version check has no upper bound.
 */
package com.inet.helpdesk.plugins.maintenance.server.backup.tasks;

import com.inet.fieldsettings.api.model.GenericFieldSetting;
import com.inet.helpdesk.core.ticketfieldsettings.TicketFieldSettingsManager;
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

import javax.annotation.Nonnull;

/**
 * Class to implement {@link BackupTask} for {@link GenericFieldSetting}s.
 */
public class TicketFieldSettingsBackupTask implements BackupTask {

    @Override
    public String getKey() {
        return "ticketfieldsettingsbackup";
    }

    @Override
    public String getTitle() {
        return TicketFieldSettingsManager.MSG.getMsg("backuptask.ticketfields.title");
    }

    @Override
    public String getDescription() {
        return TicketFieldSettingsManager.MSG.getMsg("backuptask.ticketfields.description");
    }

    @Override
    public URL getIconURL() {
        return getClass().getResource("/com/inet/fieldsettings/user/structure/custom_field_config_32.png");
    }

    @Override
    public void execute(Path taskPath, BackupRunningStatus runningStatus, BackupContentInformation contentInformation, ProgressUpdater progressUpdater)
            throws Throwable {
        TicketFieldSettingsManager instance = TicketFieldSettingsManager.getInstance();
        // This one list supplies both the detail counts and the entries written, so both describe
        // the same settings.
        List<GenericFieldSetting> settings = instance.getSettings();

        var details = new ArrayList<String>();
        // E.g. 10 settings of which 3 are custom give a total message with 10 and a custom-fields
        // message with 3.
        details.add(TicketFieldSettingsManager.MSG.getMsg("backuptask.ticketfields.details.total", settings.size()));
        details.add(TicketFieldSettingsManager.MSG.getMsg("backuptask.ticketfields.details.customFields",
                               settings.stream().filter(GenericFieldSetting::isCustom).count()));
        contentInformation.putTaskDetails(getKey(), details);

        int count = 0;
        // Resources close in reverse order (scope, then zip, then file), so the zip is finished
        // before the underlying file closes.
        try (FileOutputStream out = new FileOutputStream(taskPath.resolve("ticketfieldsettings.zip").toFile());
             // - ZipOutputStream needs to be closed before FileOutputStream
             ZipOutputStream zip = new ZipOutputStream(out);
             UserAccountScope scope = UserAccountScope.createPrivileged()) {
            for (var setting : settings) {
                // The map is built before the entry is opened, so a failure in toMap leaves no
                // started entry behind.
                Map<String, String> map = setting.toMap(instance);
                try { // for each field setting, we want a new entry in the zip file
                    // The entry name is the setting key, which restore reads back as the key;
                    // ZipOutputStream rejects a second entry with the same name with a
                    // ZipException.
                    ZipEntry zipEntry = new ZipEntry(setting.getKey());
                    zip.putNextEntry(zipEntry);
                    new Json().toJson(map, zip);
                } finally { // - finish off this entry, no matter if it was written successfully
                    // Closing in finally ends the entry before the exception propagates, so any
                    // later use of the zip stream does not write into it.
                    zip.closeEntry();
                }
                count++;
                // Integer percentage after each entry, e.g. 3 of 8 settings gives 300 / 8 = 37;
                // inside the loop the size is at least 1, so there is no division by zero.
                progressUpdater.updateProgress(count * 100 / settings.size());
            }
            // Also covers an empty settings list, where the loop never reports progress.
            progressUpdater.updateProgress(100);
        }
    }

    @Override
    public void restore(Path taskPath, BackupRunningStatus runningStatus, ProgressUpdater progressUpdater, @Nonnull Version backupVersion)
            throws Throwable {
        TicketFieldSettingsManager manager = TicketFieldSettingsManager.getInstance();
        // All updates happen inside one batch modification; the lambda cannot throw checked
        // exceptions, so IOException is wrapped and rethrown as UncheckedIOException.
        manager.doBatchModification(() -> {
            try (FileInputStream in = new FileInputStream(taskPath.resolve("ticketfieldsettings.zip").toFile());
                     // - ZipInputStream needs to be closed before FileInputStream
                     ZipInputStream zip = new ZipInputStream(in)) {
                // - try to read each entry in
                for (ZipEntry zipEntry; (zipEntry = zip.getNextEntry()) != null; ) {
                    try {
                        // The entry name is the key execute wrote, i.e. the setting's key.
                        String key = zipEntry.getName();
                        // Parses the JSON of the current entry only; the raw Map class is cast to
                        // a map of strings.
                        @SuppressWarnings("unchecked")
                        Map<String, String> map = new Json().fromJson(zip, Map.class);
                        // A key unknown on this server is created through addNewCustomField with
                        // the backed-up properties.
                        if (manager.getSetting(key) == null) { // - field does not exist yet
                            manager.addNewCustomField(key, map);
                        } else {
                            // - changing isCustom is not possible
                            String customBackup = map.get("fieldsettingsIsCustom");
                            // The server's custom flag is compared with the backup's, because the
                            // custom flag of an existing field is not changed.
                            boolean customServer = manager.getSetting(key).isCustom();
                            // Skips when the backup has no custom flag, or the backup field is
                            // custom but the server field is not; e.g. backup "true" with server
                            // false is skipped, while backup "false" with server true is updated.
                            if (customBackup == null || (!customServer && Boolean.valueOf(customBackup))) {
                                // - simply skip this ticket field, no exception is thrown
                                LogManager.getLogger("Maintenance").warn(String.format("[Backup] Cannot restore ticket field setting %s, because in the backup file custom=%s, but here custom=%s. This cannot be changed and properties cannot be converted.  ", key, customBackup, String.valueOf(customServer)));
                            } else {
                                // Overwrites the existing setting with the backed-up properties.
                                manager.updateSetting(key, map);
                            }
                        }
                    } finally {
                        // Ends the current entry even when parsing or updating failed, before the
                        // exception leaves the loop.
                        zip.closeEntry();
                    }
                }
                // Progress is reported only once, after all entries are handled.
                progressUpdater.updateProgress(100);
            } catch (IOException e) {
                // Wrapped so the IOException can leave the lambda; it propagates out of restore
                // unchecked.
                throw new UncheckedIOException(e);
            }
        });
    }

    @Override
    public boolean isVersionSupportedForRestore(@Nonnull Version backupVersion) {
        // Only backups of 24.4 or later are accepted; there is no check against the running
        // application version.
        return backupVersion.isHigherOrEquals(new Version("24.4"));
    }
}
