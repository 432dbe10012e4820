// Stand-in for the platform's reporting plugin, written from the program's calls; not the maker's code.
package com.inet.report.plugins;

import com.inet.plugin.PluginInfo;

/**
 * The platform plugin "reporting" of the reporting engine's stand-in, on which the core plugin depends; the core
 * plugin registers the program's parts for it (ReportingServerPluginRegistration).
 */
@PluginInfo( id = "reporting", version = "1.0" )
public class ReportingPlugin extends AbstractReportingServerPlugin {
}
