// Stand-in for the platform's listener on the plugin start, written from the program's calls; not the maker's code.
package com.inet.plugin;

import javax.annotation.Nullable;

import com.inet.plugin.veto.VetoType;

/**
 * Listener that the {@link ServerPluginManager} tells when a veto against the server start has finished.
 */
public interface ServerPluginManagerListener {

    /**
     * Called when a veto has finished.
     * @param type the type of the finished veto, or null when all vetoes have finished
     */
    void vetoFinished( @Nullable VetoType type );
}
