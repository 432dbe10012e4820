// Stand-in for the platform's calendar plugin, written from the program's calls; not the maker's code.
package com.inet.calendar;

import com.inet.plugin.EmptyServerPlugin;
import com.inet.plugin.PluginInfo;

/**
 * The platform plugin "calendar": it makes the calendar stand-in count as a loaded plugin, so that the program's
 * plugins register their parts for it.
 */
@PluginInfo( id = "calendar", version = "1.0" )
public class CalendarServerPlugin extends EmptyServerPlugin {
}
