// Stand-in for the platform's dashboard plugin, written from the program's calls; not the maker's code.
package com.inet.dashboard;

import com.inet.plugin.EmptyServerPlugin;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPluginManager;

/**
 * The platform plugin "dashboard": it makes the dashboard stand-in count as a loaded plugin, so that the program's
 * plugins register their parts for it. Its user reaches the widgets through the service methods of
 * {@link DashboardServiceMethods}.
 */
@PluginInfo( id = "dashboard", version = "1.0" )
public class DashboardServerPlugin extends EmptyServerPlugin {

    @Override
    public void registerExtension( ServerPluginManager spm ) {
        DashboardServiceMethods.register( spm );
    }
}
