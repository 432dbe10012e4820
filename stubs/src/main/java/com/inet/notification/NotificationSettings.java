// Stand-in for the platform's notification settings of a user, written from the program's calls; not the maker's code.
package com.inet.notification;

import java.util.HashMap;
import java.util.Map;

/**
 * The notification settings of a user: for each group, which dispatchers are active. Stored as JSON in the
 * user data.
 */
public class NotificationSettings {

    private Map<String, Map<String, Boolean>> activeStates;
    private boolean webNotificationsActive;

    /**
     * For JSON.
     */
    public NotificationSettings() {
        this( new HashMap<>(), true );
    }

    /**
     * @param activeStates for each group key, the active state of each dispatcher
     * @param webNotificationsActive whether notifications are shown in the web interface
     */
    public NotificationSettings( Map<String, Map<String, Boolean>> activeStates, boolean webNotificationsActive ) {
        this.activeStates = activeStates;
        this.webNotificationsActive = webNotificationsActive;
    }

    /**
     * @param group the group key
     * @param dispatcher the extension name of the dispatcher
     * @return whether the dispatcher is active for the group
     */
    public boolean isActive( String group, String dispatcher ) {
        Map<String, Boolean> states = activeStates == null ? null : activeStates.get( group );
        return states != null && Boolean.TRUE.equals( states.get( dispatcher ) );
    }
}
