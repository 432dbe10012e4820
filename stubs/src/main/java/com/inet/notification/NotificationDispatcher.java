// Stand-in for the platform's notification dispatcher, written from the program's calls; not the maker's code.
package com.inet.notification;

import com.inet.id.GUID;
import com.inet.plugin.NamedExtension;

/**
 * Hands notifications on to another channel (mail, messenger); registered as extension.
 */
public interface NotificationDispatcher extends NamedExtension {

    /**
     * @return the display name
     */
    String getDisplayName();

    /**
     * @return whether the current user can use this channel
     */
    boolean isAvailable();

    /**
     * @param userId the user
     * @param notification the notification
     * @param fromGenerator true if a generator made it
     */
    void dispatchNotification( GUID userId, Notification notification, boolean fromGenerator );
}
