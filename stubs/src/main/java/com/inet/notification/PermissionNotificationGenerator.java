// Stand-in for the platform's notification generator for permissions, written from the program's calls; not the maker's code.
package com.inet.notification;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;

/**
 * A generator for the users that have one of the given permissions.
 */
public abstract class PermissionNotificationGenerator extends NotificationGenerator {

    private final Permission[] permissions;

    /**
     * @param permissions the permissions, one of which a user needs
     */
    protected PermissionNotificationGenerator( Permission... permissions ) {
        this.permissions = permissions;
    }

    @Override
    public boolean isForCurrentUser() {
        return SystemPermissionChecker.checkAccess( permissions );
    }

    @Override
    public Set<GUID> getTargetUserIds( @Nonnull Set<GUID> preFilteredUserIds ) {
        Set<GUID> users = new HashSet<>( preFilteredUserIds );
        users.retainAll( SystemPermissionChecker.getAllUsersWithAnyPermission( permissions ) );
        return users;
    }

    /**
     * @return the users that have one of the permissions
     */
    Set<GUID> getPermittedUserIds() {
        return SystemPermissionChecker.getAllUsersWithAnyPermission( permissions );
    }
}
