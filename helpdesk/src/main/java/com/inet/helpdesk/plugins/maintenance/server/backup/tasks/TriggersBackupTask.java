/*
 * Saves the configured JavaScript triggers, a list of string maps, as one JSON entry per named
 * trigger in "triggers.zip", and rebuilds the list from that zip on restore. execute counts the
 * entries written, formats that count into the detailTriggers field once the loop finishes, and
 * publishes it through setDetails after the zip is closed. restore collects every readable entry
 * in zip order and writes the whole list back into the configuration as JSON, replacing the
 * current trigger list. Both methods report only a final progress of 100.
 */
package com.inet.helpdesk.plugins.maintenance.server.backup.tasks;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.plugins.maintenance.HelpDeskMaintenanceServerPlugin;
import com.inet.lib.json.Json;
import com.inet.maintenance.api.backup.BackupContentInformation;
import com.inet.maintenance.api.backup.BackupRunningStatus;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.maintenance.api.backup.ProgressUpdater;
import com.inet.plugin.ApplicationDescription;
import com.inet.shared.utils.Version;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;

/**
 * The class to get the triggers from configuration.
 */
public class TriggersBackupTask implements BackupTask {

    /**
     * Count message from execute, set only after all triggers have been written; setDetails
     * publishes it and uses an empty list while it is null.
     */
    private String detailTriggers;

    @Override
    public String getKey() {
        return "helpdesk.triggers";
    }

    @Override
    public String getTitle() {
        return HelpDeskMaintenanceServerPlugin.MSG.getMsg("backup.task.triggers.title");
    }

    @Override
    public String getDescription() {
        return HelpDeskMaintenanceServerPlugin.MSG.getMsg("backup.task.triggers.description");
    }

    @Override
    public URL getIconURL() {
        return TriggersBackupTask.class.getResource("/com/inet/helpdesk/plugins/maintenance/server/images/jscript_trigger_32.png");
    }

    @Override
    public void execute(Path taskPath, BackupRunningStatus runningStatus, BackupContentInformation contentInformation, ProgressUpdater progressUpdater)
            throws Throwable {
        int count = 0;
        // Triggers are read from the current configuration; each is a map of property names to
        // values.
        ArrayList<HashMap<String, String>> triggers = HDConfigKeys.JAVASCRIPT_TRIGGERS.getCurrent();
        try (FileOutputStream out = new FileOutputStream(taskPath.resolve("triggers.zip").toFile());
             // - ZipOutputStream needs to be closed before FileOutputStream
             ZipOutputStream zip = new ZipOutputStream(out)) {
            for (var trigger : triggers) {
                String name = trigger.get("name");
                // Triggers without a name get no entry and are not counted, so they are absent
                // after a restore.
                if (name == null) continue;
                try { // for each trigger, we want a new entry in the zip file
                    // The trigger name becomes the entry name; two triggers with the same name
                    // make ZipOutputStream throw a ZipException.
                    ZipEntry zipEntry = new ZipEntry(name);
                    zip.putNextEntry(zipEntry);
                    new Json().toJson(trigger, zip);
                } finally {
                    // finish off this entry, no matter if it was written  successfully
                    zip.closeEntry();
                }
                // Counts written entries, e.g. 5 triggers with one unnamed gives 4.
                count++;
            }
            // Set inside the try, so the message is only produced when every entry was written
            // without an exception.
            detailTriggers = HelpDeskMaintenanceServerPlugin.MSG.getMsg("backup.task.triggers.taskdetail", count);
        }
        // Details are published after the zip and file are closed.
        setDetails(contentInformation);
        progressUpdater.updateProgress(100);
    }

    @Override
    public void restore(Path taskPath, BackupRunningStatus runningStatus, ProgressUpdater progressUpdater, @Nonnull Version backupVersion)
            throws Throwable {
        // Filled in zip entry order, which is the order execute wrote them.
        ArrayList<HashMap<String, String>> triggers = new ArrayList<>();
        try (FileInputStream in = new FileInputStream(taskPath.resolve("triggers.zip").toFile());
             // ZipInputStream needs to be closed before FileInputStream
             ZipInputStream zip = new ZipInputStream(in)) {
            // try to read each entry in, if it exists
            ZipEntry zipEntry;
            while ((zipEntry = zip.getNextEntry()) != null) {
                try {
                    // Entry names are not used; each trigger map, including its name, comes from
                    // the entry's JSON.
                    var trigger = new Json().fromJson(zip, HashMap.class);
                    // Null parse results are dropped instead of being stored in the trigger list.
                    if (trigger != null) triggers.add(trigger);
                } finally { // - finish off this entry, no matter if it was read successfully
                    // Ends the current entry even if parsing failed, before the exception leaves
                    // the loop.
                    zip.closeEntry();
                }
            }
        }
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        // Replaces the whole trigger list, so triggers present only on this server are removed; a
        // zip without entries writes an empty list.
        config.put(HDConfigKeys.JAVASCRIPT_TRIGGERS.getKey(), new Json().toJson(triggers));
        progressUpdater.updateProgress(100);
    }

    /**
     * Set the results of the backup to the {@link BackupContentInformation} instance.
     *
     * @param contentInformation the {@link BackupContentInformation} instance
     */
    private void setDetails(BackupContentInformation contentInformation) {
        // A new list on every call, so the details are replaced rather than extended; it stays
        // empty while detailTriggers is null.
        ArrayList<String> details = new ArrayList<>();
        if (detailTriggers != null) {
            details.add(detailTriggers);
        }
        contentInformation.putTaskDetails(getKey(), details);
    }

    @Override
    public boolean isVersionSupportedForRestore(@Nonnull Version backupVersion) {
        // Accepts backups from 8.3 up to the running application version, never a newer backup.
        return backupVersion.isHigherOrEquals(new Version("8.3")) && ApplicationDescription.get().getVersion().isHigherOrEquals(backupVersion);
    }
}
