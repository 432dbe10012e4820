// Stand-in for the platform's configuration application plugin, written from the program's calls; not the maker's code.
package com.inet.report.plugins.config.server;

import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.http.PluginServlet;
import com.inet.plugin.EmptyServerPlugin;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPluginManager;

/**
 * The platform plugin "configuration": registers the configuration application at "/config", to which the program's
 * plugins add their service methods, with the methods of the settings pages that the structure providers make, and
 * the platform's own groups of the structure.
 */
@PluginInfo( id = "configuration", version = "1.0", dependencies = "remotegui" )
public class ConfigServerPlugin extends EmptyServerPlugin {

    @Override
    public void registerExtension( ServerPluginManager spm ) {
        ConfigAngularApplicationServlet servlet = new ConfigAngularApplicationServlet();
        ConfigStructureMethods.addTo( servlet );
        spm.register( ConfigAngularApplicationServlet.class, servlet );
        spm.register( PluginServlet.class, servlet );
        spm.register( ConfigStructureProvider.class, new CoreSystemStructureProvider() );
    }
}
