// Stand-in for the platform's backup of the configuration, written from the program's calls; not the maker's code.
package com.inet.maintenance;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import com.inet.fieldsettings.user.UserFieldSettingsManager;
import com.inet.maintenance.api.MaintenanceHelper;
import com.inet.maintenance.api.backup.BackupContentInformation;
import com.inet.maintenance.api.backup.BackupRunningStatus;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.maintenance.api.backup.ConfigurationBackupVeto;
import com.inet.maintenance.api.backup.ProgressUpdater;
import com.inet.maintenance.api.backup.tasks.BackupConfigurationKey;
import com.inet.plugin.ServerPluginManager;

/**
 * The backup of the configuration that the server runs with: its values go into "configuration.properties", except the
 * keys that a registered {@link ConfigurationBackupVeto} names and those that a backup task saves itself
 * ({@link BackupConfigurationKey}). The restore writes the saved values back into the configuration, and the user field
 * settings, which no backup task of their own restores, are taken from it as the ones in force.
 */
public class ConfigurationBackupTask implements BackupTask {

    private static final String FILE = "configuration.properties";

    @Override
    public String getKey() {
        return "configuration";
    }

    @Override
    public String getTitle() {
        return "Configuration";
    }

    @Override
    public String getDescription() {
        return "The settings of the server";
    }

    @Override
    public URL getIconURL() {
        return null;
    }

    @Override
    public void execute( Path taskPath, BackupRunningStatus runningStatus, BackupContentInformation contentInformation, ProgressUpdater progressUpdater )
        throws Throwable {
        Properties values = MaintenanceHelper.getCurrentConfiguration().getProperties();
        ServerPluginManager spm = ServerPluginManager.getInstance();
        for( ConfigurationBackupVeto veto : spm.get( ConfigurationBackupVeto.class ) ) {
            values.keySet().removeAll( veto.getVetoProperties() );
        }
        for( BackupTask task : spm.get( BackupTask.class ) ) {
            if( task instanceof BackupConfigurationKey ) {
                values.keySet().removeAll( ((BackupConfigurationKey)task).getKeysToBackup() );
            }
        }
        try( OutputStream out = Files.newOutputStream( taskPath.resolve( FILE ) ) ) {
            values.store( out, null );
        }
        contentInformation.addTaskDetails( getKey(), values.size() + " settings" );
        progressUpdater.updateProgress( 100 );
    }

    @Override
    public void restore( Path taskPath, BackupRunningStatus runningStatus, ProgressUpdater progressUpdater ) throws Throwable {
        Properties values = new Properties();
        try( InputStream in = Files.newInputStream( taskPath.resolve( FILE ) ) ) {
            values.load( in );
        }
        MaintenanceHelper.getCurrentConfiguration().putAll( values );
        UserFieldSettingsManager.getInstance().reload();
        progressUpdater.updateProgress( 100 );
    }
}
