// Stand-in for the platform's statistics plugin, written from the program's calls; not the maker's code.
package com.inet.shared.statistics;

import com.inet.http.PluginServlet;
import com.inet.plugin.EmptyServerPlugin;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.statistics.eventlog.EventLogServlet;

/**
 * The platform plugin "statistics": registers the statistics application at "/statistics", which shows the event logs
 * that the program describes.
 */
@PluginInfo( id = "statistics", version = "1.0", dependencies = "remotegui" )
public class StatisticsServerPlugin extends EmptyServerPlugin {

    @Override
    public void registerExtension( ServerPluginManager spm ) {
        spm.register( PluginServlet.class, new EventLogServlet() );
    }
}
