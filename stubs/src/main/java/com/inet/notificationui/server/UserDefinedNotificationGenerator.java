// Stand-in for the platform's notification defined by an administrator, written from the program's calls; not the maker's code.
package com.inet.notificationui.server;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.inet.usersandgroups.api.ui.Type;

/**
 * A notification that an administrator defines: title, text, whether it is critical and when it shows.
 */
public class UserDefinedNotificationGenerator {

    private final String     title;

    private final String     content;

    private boolean          critical;

    private NotificationTime timeRestriction;

    private Map<Type, Set<String>> receiver = new HashMap<>();

    /**
     * @param title the title
     * @param content the text
     */
    public UserDefinedNotificationGenerator( String title, String content ) {
        this.title = title;
        this.content = content;
    }

    /** @param critical whether the notification is critical */
    public void setCritical( boolean critical ) {
        this.critical = critical;
    }

    /** @param timeRestriction when the notification shows, null for always */
    public void setTimeRestriction( NotificationTime timeRestriction ) {
        this.timeRestriction = timeRestriction;
    }

    /** @param receiver the IDs of the users and groups that see the notification, by kind */
    public void setReceiver( Map<Type, Set<String>> receiver ) {
        this.receiver = receiver;
    }
}
