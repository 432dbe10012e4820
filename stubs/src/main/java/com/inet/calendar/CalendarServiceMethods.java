// Stand-in for the HTTP entry of the platform's calendar application (its service methods, without pages), written
// from the program's calendar calls; not the maker's code.
package com.inet.calendar;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.inet.calendar.model.CalendarMeta;
import com.inet.calendar.provider.CalendarProvider;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.PlainServiceMethod;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The service method "calendar.events" of the calendar, called as "/api?method=calendar.events" by a signed-in user
 * with the input {"from": start, "to": end} (milliseconds): the calendars that the registered providers give the
 * user, each with its events in that range.
 */
final class CalendarServiceMethods {

    /**
     * A time range in milliseconds.
     */
    static class RangeInput {

        long from;

        long to;
    }

    private CalendarServiceMethods() {
    }

    /**
     * Registers the service method.
     * @param spm the plugin manager
     */
    static void register( ServerPluginManager spm ) {
        spm.register( ServiceMethod.class, new PlainServiceMethod<RangeInput, List<Map<String, Object>>>( "calendar.events", RangeInput.class, null, range -> {
            if( range == null || range.to < range.from ) {
                throw new ClientMessageException( "The range needs a start \"from\" and an end \"to\" in milliseconds." );
            }
            GUID user = UserManager.getInstance().getCurrentUserAccountID();
            List<Map<String, Object>> list = new ArrayList<>();
            for( CalendarProvider provider : spm.<CalendarProvider> get( CalendarProvider.class ) ) {
                for( CalendarMeta calendar : provider.getContributedCalendars( user ) ) {
                    Map<String, Object> entry = new LinkedHashMap<>();
                    entry.put( "calendarId", calendar.getId().toString() );
                    entry.put( "name", calendar.getName() );
                    entry.put( "provider", provider.getDisplayName() );
                    try {
                        entry.put( "events", provider.getEvents( calendar.getId(), Instant.ofEpochMilli( range.from ), Instant.ofEpochMilli( range.to ) ).getEvents() );
                    } catch( CalendarException e ) {
                        entry.put( "error", e.getMessage() );
                    }
                    list.add( entry );
                }
            }
            return list;
        } ) );
    }
}
