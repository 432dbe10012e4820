// Stand-in for the platform's deferred work of a plugin, written from the program's calls; not the maker's code.
package com.inet.plugin;

/**
 * Work that runs only if a plugin is loaded, see {@link ServerPluginManager#runIfPluginLoaded(String, Executable)}.
 */
@FunctionalInterface
public interface Executable {

    /**
     * Runs the work.
     */
    void execute();
}
