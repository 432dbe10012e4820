// Stand-in for the platform's notification plugin, written from the program's calls; not the maker's code.
package com.inet.notificationui;

import com.inet.config.ConfigKey;
import com.inet.plugin.EmptyServerPlugin;
import com.inet.plugin.PluginInfo;

/**
 * The platform plugin "notification": the notifications of the web interface (kept per user by the
 * {@link com.inet.notification.NotificationManager}) and the configuration key of the notifications that
 * administrators define.
 */
@PluginInfo( id = "notification", version = "1.0" )
public class NotificationServerPlugin extends EmptyServerPlugin {

    /** The notifications that administrators define, a JSON list of {@link com.inet.notificationui.server.UserDefinedNotificationGenerator}. */
    public static final ConfigKey USERDEFINED_NOTIFICATION_GENERATORS = new ConfigKey( "notification.userdefined", null, String.class );
}
