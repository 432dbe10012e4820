// Stand-in for the platform's maintenance plugin, written from the program's calls; not the maker's code.
package com.inet.maintenance;

import com.inet.http.PluginServlet;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.plugin.EmptyServerPlugin;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPluginManager;

/**
 * The maintenance application: at "/maintenance" it shows the maintenance pages that plugins register and runs,
 * when asked, their handlers, the cache actions and the backup tasks (see {@link MaintenanceServlet}), among them its own
 * backup of the configuration ({@link ConfigurationBackupTask}).
 */
@PluginInfo( id = "maintenance", version = "1.0", description = "Backups, caches and data care of the server." )
public class MaintenancePlugin extends EmptyServerPlugin {

    @Override
    public void init( ServerPluginManager spm ) {
        spm.register( PluginServlet.class, new MaintenanceServlet( spm ) );
        spm.register( BackupTask.class, new ConfigurationBackupTask() );
    }
}
