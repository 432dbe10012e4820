// Stand-in for the platform's HTML engine plugin, written from the program's calls; not the maker's code.
package com.inet.htmlengine;

import com.inet.plugin.EmptyServerPlugin;
import com.inet.plugin.PluginInfo;

/**
 * The platform plugin "htmlengine": it makes the HTML engine stand-in count as a loaded plugin, so that the program's
 * plugins register their parts for it.
 */
@PluginInfo( id = "htmlengine", version = "1.0" )
public class HtmlEngineServerPlugin extends EmptyServerPlugin {
}
