// Stand-in for the platform's system permission check, written from the program's calls; not the maker's code.
package com.inet.permissions;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Checks whether a user has one of some permissions: those given to the account itself or to one of its groups.
 * The privileged system account and administrators have all; a given permission grants its ancestors, and
 * {@link Permission#CONFIGURATION} grants everything. If system permissions are switched off, everyone has all.
 */
public class SystemPermissionChecker {

    /** whether system permissions are checked at all */
    public static final ConfigValue<Boolean> SYSTEMPERMISSION_ENABLED = new ConfigValue<>( ConfigKey.SYSTEMPERMISSION_ENABLED );

    private SystemPermissionChecker() {
    }

    /**
     * @return whether system permissions are checked
     */
    public static boolean isSystemPermissionsEnabled() {
        Boolean enabled = SYSTEMPERMISSION_ENABLED.get();
        return enabled == null || enabled.booleanValue();
    }

    /**
     * @param permissions the permissions of which one is needed
     * @return whether the current user has one of them
     */
    public static boolean checkAccess( Permission... permissions ) {
        UserManager manager = UserManager.getInstance();
        GUID id = manager.getCurrentUserAccountID();
        return id != null && hasAnyPermission( manager.getUserAccount( id ), permissions );
    }

    /**
     * @param accountID an account
     * @param permissions the permissions of which one is needed
     * @return whether the account has one of them
     */
    public static boolean hasAnyPermission( GUID accountID, Permission... permissions ) {
        return accountID != null && hasAnyPermission( UserManager.getInstance().getUserAccount( accountID ), permissions );
    }

    /**
     * @param scope names the account to check
     * @param permissions the permissions of which one is needed
     * @return whether the account has one of them
     */
    public static boolean hasAnyPermission( PermissionCheckScope scope, Permission... permissions ) {
        return scope != null && hasAnyPermission( scope.getUserAccount(), scope, permissions );
    }

    /**
     * @param account an account, null for nobody
     * @param permissions the permissions of which one is needed
     * @return whether the account has one of them
     */
    public static boolean hasAnyPermission( UserAccount account, Permission... permissions ) {
        return hasAnyPermission( account, new PermissionCheckScope( account ), permissions );
    }

    private static boolean hasAnyPermission( UserAccount account, PermissionCheckScope scope, Permission... permissions ) {
        if( account == null || !account.isActive() ) {
            return false;
        }
        if( !isSystemPermissionsEnabled() || UserManager.PRIVILEGED_ACCOUNT_ID.equals( account.getID() ) || account.getAccountType() == UserAccountType.Administrator ) {
            return true;
        }
        Set<Permission> given = getGivenPermissions( account, scope );
        for( Permission required : permissions ) {
            for( Permission permission : given ) {
                if( permission.includes( required ) ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @param account an account
     * @param scope names the groups of the account
     * @return the permissions given to the account, to its active groups and to the group of all users
     */
    static Set<Permission> getGivenPermissions( UserAccount account, PermissionCheckScope scope ) {
        Set<Permission> given = new HashSet<>( account.getPermissions() );
        for( UserGroupInfo group : scope.getUserGroups() ) {
            given.addAll( group.getPermissions() );
        }
        UserGroupInfo allUsers = scope.getAllUsersGroup();
        if( allUsers != null && allUsers.isActive() ) {
            given.addAll( allUsers.getPermissions() );
        }
        return given;
    }

    /**
     * @param permissions the permissions of which one is needed
     * @return the IDs of the active accounts that have one of them
     */
    public static Set<GUID> getAllUsersWithAnyPermission( Permission... permissions ) {
        Set<GUID> result = new HashSet<>();
        UserManager manager = UserManager.getInstance();
        Iterator<GUID> ids = manager.getIteratorOverUserAccountIDs( null );
        while( ids.hasNext() ) {
            GUID id = ids.next();
            if( hasAnyPermission( manager.getUserAccount( id ), permissions ) ) {
                result.add( id );
            }
        }
        return result;
    }
}
