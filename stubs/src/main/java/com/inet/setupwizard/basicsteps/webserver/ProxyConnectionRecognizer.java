// Stand-in for the platform's proxy connection recognizer, written from the program's calls; not the maker's code.
package com.inet.setupwizard.basicsteps.webserver;

/**
 * Tells whether the setup is reached through a proxy. This server is reached directly.
 */
public class ProxyConnectionRecognizer {

    /**
     * @return false: no proxy is in front of this server
     */
    public boolean isProxyConnection() {
        return false;
    }
}
