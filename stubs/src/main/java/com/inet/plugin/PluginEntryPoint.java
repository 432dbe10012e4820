// Stand-in for the platform's entry point of desktop client plugins, written from the program's calls; not the maker's code.
package com.inet.plugin;

import java.util.ArrayList;

import com.inet.plugin.client.ClientPlugin;

/**
 * Tells the desktop client which client plugins a server plugin brings.
 */
public interface PluginEntryPoint {

    /**
     * @return the client plugins
     */
    ArrayList<ClientPlugin> getClientPlugins();
}
