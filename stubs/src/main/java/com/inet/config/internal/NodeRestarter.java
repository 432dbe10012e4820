// Stand-in for the platform's restart of the server nodes, written from the program's calls; not the maker's code.
package com.inet.config.internal;

import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

/**
 * Restarts the server nodes. This build runs one node inside one process, whose plugins stay loaded: its restart
 * resets the core plugin, which stops the application's server, and restarts it, which starts that server again on
 * the current settings (such as the database that a move has just written into them).
 */
public class NodeRestarter {

    /** Restarts all server nodes: the single node of this build. */
    public static void restartAllServerNodes() {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        ServerPlugin core = spm.getPluginDescription( spm.getCorePluginId() ).getServerPlugin();
        core.reset();
        core.restart();
    }
}
