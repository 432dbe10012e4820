// Stand-in for the platform's connection of a plugin to the desktop client, written from the program's calls; not the maker's code.
package com.inet.plugin;

/**
 * A plugin's handler of the desktop client's messages.
 */
public interface PluginClientConnect {

    /**
     * @return the interface that the client calls remotely
     */
    Class<?> getRemoteInterface();

    /**
     * @param sessionid the id of a client session
     * @return the messages waiting for the session, or null
     */
    String[] getMessageForSession( int sessionid );
}
