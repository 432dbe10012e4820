// Stand-in for the platform's web API plugin, written from the program's calls; not the maker's code.
package com.inet.plugin.webapi;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.EmptyServerPlugin;
import com.inet.plugin.PluginInfo;

/**
 * The platform plugin "webapi.core" of the web API; holds its logger.
 */
@PluginInfo( id = "webapi.core", version = "1.0", dependencies = "webserver" )
public class WebAPICoreServerPlugin extends EmptyServerPlugin {

    /** Logger of the web API. */
    public static final Logger LOGGER = LogManager.getLogger( "Web API" );
}
