// Stand-in for the platform's notification plugin, written from the program's calls; not the maker's code.
package com.inet.notificationui;

import com.inet.config.ConfigKey;

/**
 * The notifications of the web interface: the configuration key of the notifications that administrators
 * define.
 */
public class NotificationServerPlugin {

    /** The notifications that administrators define, a JSON list of {@link com.inet.notificationui.server.UserDefinedNotificationGenerator}. */
    public static final ConfigKey USERDEFINED_NOTIFICATION_GENERATORS = new ConfigKey( "notification.userdefined", null, String.class );

    private NotificationServerPlugin() {
    }
}
