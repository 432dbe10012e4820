// Stand-in for the platform's server URL provider, written from the program's calls; not the maker's code.
package com.inet.setupwizard.api;

/**
 * Supplies the URL under which the server is reached, registered by a plugin.
 */
@FunctionalInterface
public interface ServerUrlProvider {

    /**
     * @return the URL, or null if not known
     */
    String getServerUrl();
}
