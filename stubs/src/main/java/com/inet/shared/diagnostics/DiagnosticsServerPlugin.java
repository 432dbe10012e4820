// Stand-in for the platform's diagnostics plugin, written from the program's calls; not the maker's code.
package com.inet.shared.diagnostics;

import com.inet.plugin.EmptyServerPlugin;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPluginManager;

/**
 * The platform plugin "diagnostics": it makes the diagnostics stand-in count as a loaded plugin, so that the program's
 * plugins register their dumps and benchmarks for it. Its user gets the dumps through the service methods of
 * {@link DiagnosticsServiceMethods}.
 */
@PluginInfo( id = "diagnostics", version = "1.0" )
public class DiagnosticsServerPlugin extends EmptyServerPlugin {

    @Override
    public void registerExtension( ServerPluginManager spm ) {
        DiagnosticsServiceMethods.register( spm );
    }
}
