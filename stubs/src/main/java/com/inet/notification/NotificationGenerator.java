// Stand-in for the platform's notification generator, written from the program's calls; not the maker's code.
package com.inet.notification;

import java.util.Set;

import javax.annotation.Nonnull;

import com.inet.id.GUID;

/**
 * Makes a notification for the users it concerns, as long as it is registered. A user sees it again when the
 * period key changes.
 */
public abstract class NotificationGenerator {

    /**
     * @return the id of the generator
     */
    @Nonnull
    public abstract GUID getId();

    /**
     * @return the notification
     */
    @Nonnull
    public abstract Notification createNotification();

    /**
     * @return the key of the notification group
     */
    public abstract String getGroupingKey();

    /**
     * @return a key that changes when the notification is to be shown again; null for once
     */
    public abstract String getPeriodKey();

    /**
     * @return whether the current user gets the notification
     */
    public boolean isForCurrentUser() {
        return true;
    }

    /**
     * @param preFilteredUserIds the users to choose from; may be changed
     * @return the users that get the notification
     */
    public Set<GUID> getTargetUserIds( @Nonnull Set<GUID> preFilteredUserIds ) {
        return preFilteredUserIds;
    }
}
