// Stand-in for the lifecycle of the platform's plugins that have nothing to start, written from the program's calls; not the maker's code.
package com.inet.plugin;

/**
 * The empty life cycle of a platform plugin's stand-in: a subclass overrides the steps in which it does something,
 * or none, when it only counts as loaded so that the program's plugins that depend on it start.
 */
public abstract class EmptyServerPlugin implements ServerPlugin {

    @Override
    public void registerExtension( ServerPluginManager spm ) {
    }

    @Override
    public void init( ServerPluginManager spm ) {
    }

    @Override
    public void reset() {
    }

    @Override
    public void restart() {
    }
}
