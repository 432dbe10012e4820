// Stand-in for the platform's callback that hands data updates to the desktop client, written from the program's calls; not the maker's code.
package com.inet.plugin;

/**
 * Hands the desktop client the changes of a plugin's data since a version.
 */
public interface PluginUpdateCallback {

    /**
     * @return the key that the client asks with
     */
    String getRequestKey();

    /**
     * @return the current version of the data
     */
    long getVersion();

    /**
     * @param clientVersion the version the client has
     * @return the update
     */
    String getDataUpdate( long clientVersion );
}
