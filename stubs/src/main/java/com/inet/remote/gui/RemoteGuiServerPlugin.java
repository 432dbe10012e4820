// Stand-in for the platform's browser application plugin, written from the program's calls; not the maker's code.
package com.inet.remote.gui;

import com.inet.classloader.I18nMessages;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.EmptyServerPlugin;
import com.inet.plugin.PluginInfo;

/**
 * The platform plugin "remotegui" of the browser applications; holds their messages and logger.
 */
@PluginInfo( id = "remotegui", version = "1.0", dependencies = "webserver" )
public class RemoteGuiServerPlugin extends EmptyServerPlugin {

    /** Messages of the browser applications. */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.remote.gui.i18n.LanguageResources", RemoteGuiServerPlugin.class );

    /** Logger of the browser applications. */
    public static final Logger LOGGER = LogManager.getLogger( "Remote GUI" );
}
