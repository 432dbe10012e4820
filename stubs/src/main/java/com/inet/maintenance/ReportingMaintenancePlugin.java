// Stand-in for the platform's reporting maintenance plugin, written from the program's calls; not the maker's code.
package com.inet.maintenance;

import com.inet.plugin.EmptyServerPlugin;
import com.inet.plugin.PluginInfo;

/**
 * The platform plugin "maintenance.reporting": the maintenance of the reporting engine, whose plain stand-in keeps
 * nothing to maintain. It counts as loaded so that the program's maintenance plugin, which requires it, starts.
 */
@PluginInfo( id = "maintenance.reporting", version = "1.0", dependencies = "maintenance" )
public class ReportingMaintenancePlugin extends EmptyServerPlugin {
}
