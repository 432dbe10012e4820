// Stand-in for the platform's calendar plugin, written from the program's calls; not the maker's code.
package com.inet.calendar;

import com.inet.plugin.EmptyServerPlugin;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPluginManager;

/**
 * The platform plugin "calendar": it makes the calendar stand-in count as a loaded plugin, so that the program's
 * plugins register their parts for it. Its user reaches the providers' events through the service method of
 * {@link CalendarServiceMethods}.
 */
@PluginInfo( id = "calendar", version = "1.0" )
public class CalendarServerPlugin extends EmptyServerPlugin {

    @Override
    public void registerExtension( ServerPluginManager spm ) {
        CalendarServiceMethods.register( spm );
    }
}
