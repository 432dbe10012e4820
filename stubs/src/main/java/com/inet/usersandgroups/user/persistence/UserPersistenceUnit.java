// Stand-in for the platform's helpers of user storages, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.user.persistence;

import java.util.ArrayList;
import java.util.List;

import com.inet.usersandgroups.api.user.LoginSettings;

/**
 * Helpers that user storages share.
 */
public class UserPersistenceUnit {

    private UserPersistenceUnit() {
    }

    /**
     * Applies added and removed logins. A removed login goes by source and name; an added one replaces a login of
     * the same source and name.
     * @param current the logins as stored
     * @param settingsToAdd the logins to add
     * @param settingsToRemove the logins to remove
     * @return the new logins
     */
    public static List<LoginSettings> updateLoginSettings( List<LoginSettings> current, List<LoginSettings> settingsToAdd, List<LoginSettings> settingsToRemove ) {
        List<LoginSettings> result = new ArrayList<>( current == null ? new ArrayList<>() : current );
        if( settingsToRemove != null ) {
            for( LoginSettings remove : settingsToRemove ) {
                result.removeIf( settings -> settings.isSameLogin( remove ) );
            }
        }
        if( settingsToAdd != null ) {
            for( LoginSettings add : settingsToAdd ) {
                result.removeIf( settings -> settings.isSameLogin( add ) );
                result.add( add );
            }
        }
        return result;
    }
}
