// Stand-in for the platform's reporting engine, written from the program's calls; not the maker's code.
package com.inet.report.plugins;

import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

/**
 * The base of the reporting plugin. No reporting engine is part of this build, so it registers nothing of
 * its own; the subclass registers the program's parts.
 */
public abstract class AbstractReportingServerPlugin implements ServerPlugin {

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
