// Stand-in for the platform's server plugin interface, written from the program's calls; not the maker's code.
package com.inet.plugin;

/**
 * A server plugin. The class is annotated with {@link PluginInfo}. The {@link ServerPluginManager} calls
 * {@link #preInit}, {@link #registerExtension} and {@link #init} of all plugins in the order of their dependencies.
 */
public interface ServerPlugin {

    /**
     * Called first, before any plugin registers its extensions.
     * @param description the description of this plugin
     */
    default void preInit( ServerPluginDescription description ) {
    }

    /**
     * Registers the extensions of this plugin.
     * @param spm the plugin manager
     */
    void registerExtension( ServerPluginManager spm );

    /**
     * Called after all plugins have registered their extensions.
     * @param spm the plugin manager
     */
    void init( ServerPluginManager spm );

    /**
     * Registers the help pages of this plugin.
     * @param container the help container
     */
    default void registerHelp( HelpProviderContainer container ) {
    }

    /**
     * Stops the plugin and frees its resources.
     */
    void reset();

    /**
     * Starts the plugin again after a reset.
     */
    void restart();

    /**
     * Called when the application is uninstalled.
     * @param isFullUninstall true if the data and configuration are removed too
     */
    default void uninstall( boolean isFullUninstall ) {
    }
}
