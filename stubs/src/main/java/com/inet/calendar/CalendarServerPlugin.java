// Stand-in for the platform's calendar plugin, written from the program's calls; not the maker's code.
package com.inet.calendar;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

/**
 * The platform plugin "calendar": it makes the calendar stand-in count as a loaded plugin, so that the program's
 * plugins register their parts for it.
 */
@PluginInfo( id = "calendar", version = "1.0" )
public class CalendarServerPlugin implements ServerPlugin {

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
