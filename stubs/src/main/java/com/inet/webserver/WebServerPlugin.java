// Stand-in for the platform's web server plugin, written from the program's calls; not the maker's code.
package com.inet.webserver;

import com.inet.http.WebServer;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.EmptyServerPlugin;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPluginManager;

/**
 * The platform plugin "webserver": starts the embedded web server, which serves what the plugins register.
 */
@PluginInfo( id = "webserver", version = "1.0" )
public class WebServerPlugin extends EmptyServerPlugin {

    private static final Logger LOGGER = LogManager.getLogger( "Web Server" );

    /**
     * Starts the web server at the configured port.
     */
    @Override
    public void init( ServerPluginManager spm ) {
        try {
            int port = WebServer.start();
            LOGGER.info( "Web server listens at http://localhost:" + port + "/" );
        } catch( Exception e ) {
            LOGGER.error( e );
        }
    }

    /**
     * Stops the web server.
     */
    @Override
    public void reset() {
        try {
            WebServer.stop();
        } catch( Exception e ) {
            LOGGER.error( e );
        }
    }

    @Override
    public void restart() {
        reset();
        init( ServerPluginManager.getInstance() );
    }
}
