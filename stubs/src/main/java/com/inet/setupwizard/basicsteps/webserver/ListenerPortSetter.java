// Stand-in for the platform's listener port setter, written from the program's calls; not the maker's code.
package com.inet.setupwizard.basicsteps.webserver;

import com.inet.config.ConfigurationManager;

/**
 * Records the port the server listens on in the current configuration, for a proxy in front of it.
 */
public class ListenerPortSetter {

    /**
     * Writes the listener port (the configured one, else 80) as the port the proxy forwards to.
     */
    public void setPortThatServerIsListeningOnIntoCurrentConfig() {
        String port = ConfigurationManager.getInstance().getCurrent().get( "listener.port", "80" );
        ConfigurationManager.getInstance().getCurrent().put( "proxy.target.port", port );
    }
}
