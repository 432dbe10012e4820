// Stand-in for the platform's web API plugin, written from the program's calls; not the maker's code.
package com.inet.plugin.webapi;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

/**
 * The platform plugin "webapi.core" of the web API; holds its logger.
 */
@PluginInfo( id = "webapi.core", version = "1.0", dependencies = "webserver" )
public class WebAPICoreServerPlugin implements ServerPlugin {

    /** Logger of the web API. */
    public static final Logger LOGGER = LogManager.getLogger( "Web API" );

    @Override
    public void registerExtension( ServerPluginManager spm ) {
        // the web API are served by the web server's dispatcher; nothing to register
    }

    @Override
    public void init( ServerPluginManager spm ) {
        // nothing to start
    }

    @Override
    public void reset() {
        // nothing to stop
    }

    @Override
    public void restart() {
        // nothing to restart
    }
}
