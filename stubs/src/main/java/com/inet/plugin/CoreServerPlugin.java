// Stand-in for the platform's marker of the core plugin, written from the program's calls; not the maker's code.
package com.inet.plugin;

/**
 * Marks the core plugin of an application, the one that is handed to {@link ServerPluginManager#init}.
 */
public interface CoreServerPlugin {
}
