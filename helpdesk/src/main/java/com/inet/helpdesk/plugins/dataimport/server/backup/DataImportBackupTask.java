/*
 * Backs up and restores the user and device import configurations stored under two HDConfigKeys
 * entries. execute reads both values from the current configuration and writes the non-null ones
 * to "dataimport.properties" in the task directory. It counts the entries of values that look like
 * JSON objects and reports those counts as task details. restore reads the same file and writes
 * both keys back into the current configuration. isVersionSupportedForRestore only accepts backups
 * from 8.3 up to the running application's version.
 */
package com.inet.helpdesk.plugins.dataimport.server.backup;

import com.inet.config.Configuration;
import com.inet.helpdesk.config.DeviceImportConfigInfoMap;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.config.UserImportConfigInfoMap;
import com.inet.helpdesk.plugins.dataimport.HelpDeskDataImportPlugin;
import com.inet.lib.json.Json;
import com.inet.maintenance.api.MaintenanceHelper;
import com.inet.maintenance.api.backup.BackupContentInformation;
import com.inet.maintenance.api.backup.BackupRunningStatus;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.maintenance.api.backup.ProgressUpdater;
import com.inet.maintenance.api.backup.tasks.BackupConfigurationKey;
import com.inet.plugin.ApplicationDescription;
import com.inet.shared.utils.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * This task uses the key "helpdesk.dataimport" for backup and restore.
 * Only the import configuration keys defined in "HDConfigKeys" are included in the backup.
 */
public class DataImportBackupTask implements BackupTask, BackupConfigurationKey {

    @Override
    public String getKey() {
        return "helpdesk.dataimport";
    }

    @Override
    public String getTitle() {
        return HelpDeskDataImportPlugin.MSG.getMsg( "title" );
    }

    @Override
    public String getDescription() {
        return HelpDeskDataImportPlugin.MSG.getMsg( "dataimport.backupsettings.description" );
    }

    @Override
    public URL getIconURL() {
        return DataImportBackupTask.class.getResource( "/com/inet/helpdesk/plugins/dataimport/resources/img/dataimport_32.png" );
    }

    @Override
    public Set<String> getKeysToBackup() {
        // These are the same two keys that execute writes and restore reads back.
        Set<String> keys = new HashSet<>();
        keys.add( HDConfigKeys.USER_IMPORT_CONFIGS.getKey() );
        keys.add( HDConfigKeys.DEVICE_IMPORT_CONFIGS.getKey() );
        return keys;
    }

    @Override
    public void execute( Path taskPath, BackupRunningStatus runningStatus, BackupContentInformation contentInformation,
                         ProgressUpdater progressUpdater ) throws Throwable {
        // The progress values 0, 15, 30, 70 and 100 mark fixed stages rather than measured work.
        progressUpdater.updateProgress( 0 );
        Configuration currentConfiguration = MaintenanceHelper.getCurrentConfiguration();
        String userConfigValue = currentConfiguration.get( HDConfigKeys.USER_IMPORT_CONFIGS.getKey() );
        String deviceConfigValue = currentConfiguration.get( HDConfigKeys.DEVICE_IMPORT_CONFIGS.getKey() );
        progressUpdater.updateProgress( 15 );
        Properties properties = new Properties();
        // Null values are skipped because Properties, as a Hashtable, throws NullPointerException
        // on a null value; a key not set in the configuration is simply missing from the file.
        if (userConfigValue != null) {
            properties.setProperty( HDConfigKeys.USER_IMPORT_CONFIGS.getKey(), userConfigValue );
        }
        if (deviceConfigValue != null) {
            properties.setProperty( HDConfigKeys.DEVICE_IMPORT_CONFIGS.getKey(), deviceConfigValue );
        }
        progressUpdater.updateProgress( 30 );
        int userCount = 0;
        int deviceCount  = 0;
        // Only values starting with "{" are parsed as maps and counted; a missing or differently
        // shaped value leaves its count at 0. For example, a JSON object holding three import
        // configs gives userCount 3.
        if (userConfigValue != null && userConfigValue.startsWith( "{" )) {
            UserImportConfigInfoMap userImportInfoMap = new Json().fromJson( userConfigValue, UserImportConfigInfoMap.class );
            userCount = userImportInfoMap.size();
        }
        if (deviceConfigValue != null && deviceConfigValue.startsWith( "{" )) {
            DeviceImportConfigInfoMap deviceImportInfoMap = new Json().fromJson( deviceConfigValue, DeviceImportConfigInfoMap.class );
            deviceCount = deviceImportInfoMap.size();
        }
        progressUpdater.updateProgress( 70 );
        // The file name must match the one restore resolves in the same task directory.
        try (FileOutputStream out = new FileOutputStream( taskPath.resolve( "dataimport.properties" ).toFile() )) {
            properties.store( out, null );
        }
        // The counts are passed as message arguments, giving one detail line each for user and
        // device imports.
        contentInformation.addTaskDetails( getKey(), HelpDeskDataImportPlugin.MSG.getMsg( "dataimport.backupsettings.taskdetail.userimport", userCount ) );
        contentInformation.addTaskDetails( getKey(), HelpDeskDataImportPlugin.MSG.getMsg( "dataimport.backupsettings.taskdetail.deviceimport", deviceCount ) );
        progressUpdater.updateProgress( 100 );
    }

    @Override
    public void restore( Path taskPath, BackupRunningStatus runningStatus, ProgressUpdater progressUpdater, @Nonnull Version backupVersion )
            throws Throwable {
        // no task details required here
        progressUpdater.updateProgress( 0 );
        // If the file is missing, FileInputStream throws FileNotFoundException, which propagates
        // out of restore before the configuration is changed.
        File propFile = taskPath.resolve( "dataimport.properties" ).toFile();
        Properties properties = new Properties();
        try (FileInputStream inStream = new FileInputStream( propFile )) {
            properties.load( inStream );
        }
        progressUpdater.updateProgress( 60 );
        Configuration currentConfiguration = MaintenanceHelper.getCurrentConfiguration();
        // A key absent from the file yields null from getProperty, and that null is passed to put
        // unchanged.
        String deviceConfigValue = properties.getProperty( HDConfigKeys.DEVICE_IMPORT_CONFIGS.getKey() );
        currentConfiguration.put( HDConfigKeys.DEVICE_IMPORT_CONFIGS.getKey(),
                                  deviceConfigValue );
        progressUpdater.updateProgress( 80 );
        String userConfigValue = properties.getProperty( HDConfigKeys.USER_IMPORT_CONFIGS.getKey() );
        currentConfiguration.put( HDConfigKeys.USER_IMPORT_CONFIGS.getKey(),
                                  userConfigValue );
        progressUpdater.updateProgress( 100 );
    }

    @Override
    public boolean isVersionSupportedForRestore( @Nonnull Version backupVersion ) {
        // A backup must be at least 8.3 and not newer than the running application. For example,
        // an 8.3 backup restores on a 9.0 application, while an 8.2 backup, or a 9.1 backup on a
        // 9.0 application, is rejected.
        return backupVersion.isHigherOrEquals( new Version( "8.3" ) )
               && ApplicationDescription.get().getVersion().isHigherOrEquals( backupVersion );
    }

}
