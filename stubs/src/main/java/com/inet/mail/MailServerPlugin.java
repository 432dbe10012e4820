// Stand-in for the platform's mail plugin, written from the program's calls; not the maker's code.
package com.inet.mail;

import com.inet.plugin.EmptyServerPlugin;
import com.inet.plugin.PluginInfo;

/**
 * The platform plugin "mail": it makes the mail stand-in count as a loaded plugin, so that the program's
 * plugins register their parts for it.
 */
@PluginInfo( id = "mail", version = "1.0" )
public class MailServerPlugin extends EmptyServerPlugin {
}
