// Stand-in for the platform's report repository plugin, written from the program's calls; not the maker's code.
package com.inet.repository;

import com.inet.plugin.EmptyServerPlugin;
import com.inet.plugin.PluginInfo;

/**
 * The platform plugin "repository": it makes the report repository stand-in count as a loaded plugin, so that the program's
 * plugins register their parts for it.
 */
@PluginInfo( id = "repository", version = "1.0" )
public class RepositoryServerPlugin extends EmptyServerPlugin {
}
