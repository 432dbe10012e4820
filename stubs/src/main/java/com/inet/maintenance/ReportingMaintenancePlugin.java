// Stand-in for the platform's reporting maintenance plugin, written from the program's calls; not the maker's code.
package com.inet.maintenance;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

/**
 * The platform plugin "maintenance.reporting": the maintenance of the reporting engine, whose plain stand-in keeps
 * nothing to maintain. It counts as loaded so that the program's maintenance plugin, which requires it, starts.
 */
@PluginInfo( id = "maintenance.reporting", version = "1.0", dependencies = "maintenance" )
public class ReportingMaintenancePlugin implements ServerPlugin {

    @Override
    public void registerExtension( ServerPluginManager spm ) {
    }

    @Override
    public void init( ServerPluginManager spm ) {
    }

    @Override
    public void reset() {
    }

    @Override
    public void restart() {
    }
}
