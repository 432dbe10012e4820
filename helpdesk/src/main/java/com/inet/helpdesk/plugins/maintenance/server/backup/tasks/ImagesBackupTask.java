package com.inet.helpdesk.plugins.maintenance.server.backup.tasks;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.plugins.maintenance.HelpDeskMaintenanceServerPlugin;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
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

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import javax.annotation.Nonnull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * {@link BackupTask} of help desk images
 */
public class ImagesBackupTask implements BackupTask {

    /**
     * Also used as the key under which execute stores its task details in the content information.
     */
    @Override
    public String getKey() {
        return "helpdesk.images";
    }

    @Override
    public String getTitle() {
        return HelpDeskMaintenanceServerPlugin.MSG.getMsg("backup.task.images.title");
    }

    @Override
    public String getDescription() {
        return HelpDeskMaintenanceServerPlugin.MSG.getMsg("backup.task.images.description");
    }

    @Override
    public URL getIconURL() {
        return ImagesBackupTask.class.getResource("/com/inet/helpdesk/plugins/maintenance/server/images/images_directory_32.png");
    }

    /**
     * Zips the persistence "images" folder into images.zip. It also copies the configured imprint
     * logo into config_logo_file, but only when that logo is a local file.
     */
    @Override
    @SuppressFBWarnings(value = {"PATH_TRAVERSAL_IN", "URLCONNECTION_SSRF_FD"}, justification = "logoFile is specified by admin in config")
    public void execute(Path taskPath, BackupRunningStatus runningStatus, BackupContentInformation contentInformation, ProgressUpdater progressUpdater)
            throws Throwable {
        BackupHelper backupHelper = new BackupHelper();
        Persistence persistence = Persistence.getInstance();

        // Each callback replaces this task's details with one line holding the running count of
        // files handled.
        backupHelper.createZipFromFolderContent(persistence.resolve("images"), taskPath.resolve("images.zip"),
                                                new FileProgress() {
                    @Override
                    public void progressUpdate(int progressInPercent, int filesHandled) {
                        final String imagesDetail = HelpDeskMaintenanceServerPlugin.MSG.getMsg("backup.task.images.taskdetail", filesHandled);
                        contentInformation.putTaskDetails(getKey(), new ArrayList<String>() {{
                            add(imagesDetail);
                        }});
                        progressUpdater.updateProgress(progressInPercent);
                    }

                });

        // backup config logo data
        String logoFile = ConfigKey.IMPRINT_LOGO_URL.getCurrent();
        // When no logo is configured, only the images folder is backed up.
        if (!StringFunctions.isEmpty(logoFile)) {
            URL logoFileUrl = IOFunctions.getURLFromString(logoFile);
            // Remote http/https logos are skipped, as are data URLs whose content starts with
            // "image", since that image is stored in the config value itself.
            if (logoFileUrl != null && !"http".equals(logoFileUrl.getProtocol()) && !"https".equals(logoFileUrl.getProtocol())
                    && (!"data".equals(logoFileUrl.getProtocol()) || !logoFileUrl.getFile().toString().startsWith("image"))) {
                // create url to file by persistence path
                // for the dummy data url the stored logo file is used
                if (logoFile.equals("data:dummy")) {
                    // "data:dummy" marks a logo kept in persistence under config_logo_file.
                    logoFileUrl = Persistence.getRecoveryEnabledInstance().resolve("config_logo_file").toURL();
                } else {
                    try {
                        Path logofilepath = Paths.get(logoFile);
                        if (logofilepath.isAbsolute()) {
                            // Absolute file paths are not backed up. Relative ones are resolved
                            // against the recovery-enabled persistence.
                            logoFileUrl = null;
                        } else {
                            logoFileUrl = Persistence.getRecoveryEnabledInstance().resolve(logoFile).toURL();
                        }
                    } catch (InvalidPathException e) {
                        // the configured value cannot be converted into a path,
                        // the logo is read from the configured URL itself
                        HelpDeskMaintenanceServerPlugin.LOGGER.debug(e);
                    }
                }

                // open stream if url contains a valid path
                if (logoFileUrl != null) {
                    Path image = taskPath.resolve("config_logo_file");
                    // A failed copy is only logged at debug level. The backup then lacks
                    // config_logo_file, and restore leaves the logo alone.
                    try (InputStream input          = logoFileUrl.openStream();
                         OutputStream bufferedOutput = new FileOutputStream(image.toFile())) {
                        IOFunctions.copyData(input, bufferedOutput);
                    } catch (Exception e) {
                        HelpDeskMaintenanceServerPlugin.LOGGER.debug(e);
                    }
                }
            }
        }

        // Reports completion even when no callback reached 100.
        progressUpdater.updateProgress(100);
    }

    /**
     * Extracts images.zip back into the images folder, then writes the backed-up logo where the
     * current config expects it. This may rewrite the logo config to "data:dummy".
     */
    @Override
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "logoFile is specified by admin in config")
    public void restore(Path taskPath, BackupRunningStatus runningStatus, ProgressUpdater progressUpdater, @Nonnull Version backupVersion)
            throws Throwable {

        BackupHelper backupHelper = new BackupHelper();
        Persistence persistence = Persistence.getInstance();

        Path imagesZipFile = taskPath.resolve("images.zip");

        PersistenceEntry destinationImagesFolder = persistence.resolve("images");

        backupHelper.extractZipIntoFolder(imagesZipFile, destinationImagesFolder, false, new FileProgress() {
            @Override
            public void progressUpdate(int progressInPercent, int filesHandled) {
                progressUpdater.updateProgress(progressInPercent);
            }
        });

        // restore config logo data if file exist
        Path image = taskPath.resolve("config_logo_file");
        // The logo step runs only if execute managed to copy a logo file.
        if (Files.exists(image)) {
            // read the configured logo location
            String logoFile = ConfigKey.IMPRINT_LOGO_URL.getCurrent();
            if (!StringFunctions.isEmpty(logoFile)) {
                URL logoFileUrl = IOFunctions.getURLFromString(logoFile);
                if (logoFileUrl != null && !"http".equals(logoFileUrl.getProtocol()) && !"https".equals(logoFileUrl.getProtocol())
                        && (!"data".equals(logoFileUrl.getProtocol()) || !logoFileUrl.getFile().toString().startsWith("image"))) {
                    // a local logo file is configured, prepare for copy the backup logo file
                    if (logoFile.equals("data:dummy")) { // there is a "dummy" url
                        // The dummy URL means the logo lives in persistence under
                        // config_logo_file.
                        logoFile = "config_logo_file";
                    } else { // here there can be a path to a local image file (e.g. /conf/myfile.png or C:\myfile.png)
                        try {
                            Path logofilepath = Paths.get(logoFile);
                            if (logofilepath.isAbsolute()) {
                                // An absolute logo path is never overwritten by restore.
                                image = null;
                            }
                        } catch (InvalidPathException e) {
                            // the configured value cannot be converted into a path,
                            // correct the config and set to "dummy" for the logo path
                            logoFile = "config_logo_file";
                            // An unparsable path is replaced by the dummy URL, so the config
                            // points at the restored config_logo_file.
                            ConfigurationManager.getInstance().getCurrent().put(ConfigKey.IMPRINT_LOGO_URL, "data:dummy");
                        }
                    }
                } else { // here a normal URL is configured and we won't replace it by our backup image file
                    // A remote URL or inline image data is kept as configured and not replaced.
                    image = null;
                }
            } else { // here there is no entry for a logo image in the system configuration,
                // prepare for copy the backup logo file and correct the config with "dummy" data url
                logoFile = "config_logo_file";
                // With no logo configured, the restored file becomes the logo through the dummy
                // URL.
                ConfigurationManager.getInstance().getCurrent().put(ConfigKey.IMPRINT_LOGO_URL, "data:dummy");
            }
            // replace the orig logo file by the logo from the backup
            if (image != null) {
                // A relative path is written into the recovery-enabled persistence, mirroring
                // where execute read it from.
                PersistenceEntry pe = Persistence.getRecoveryEnabledInstance().resolve(logoFile);
                try (InputStream input = new FileInputStream(image.toFile());
                        OutputStream os = pe.getOutputStream()) {
                    IOFunctions.copyData(input, os);
                } catch (Exception e) {
                    HelpDeskMaintenanceServerPlugin.LOGGER.debug(e);
                }
            }
        }
        progressUpdater.updateProgress(100);
    }

    @Override
    public boolean isVersionSupportedForRestore(@Nonnull Version backupVersion) {
        // Accepts backups from 21.4 up to the running application version. Backups from newer
        // versions are rejected.
        return backupVersion.isHigherOrEquals(new Version("21.4")) && ApplicationDescription.get().getVersion().isHigherOrEquals(backupVersion);
    }
}
