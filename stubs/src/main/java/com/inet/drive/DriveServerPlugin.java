// Stand-in for the platform's drive plugin, written from the program's calls; not the maker's code.
package com.inet.drive;

import com.inet.plugin.EmptyServerPlugin;
import com.inet.plugin.PluginInfo;

/**
 * The platform plugin "drive": it makes the drive stand-in count as a loaded plugin, so that the program's
 * plugins register their parts for it.
 */
@PluginInfo( id = "drive", version = "1.0" )
public class DriveServerPlugin extends EmptyServerPlugin {
}
