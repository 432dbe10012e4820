// Stand-in for the platform's permission check for a given account, written from the program's calls; not the maker's code.
package com.inet.permissions;

import java.util.Collections;
import java.util.Set;

import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * Names the account whose permissions are checked, instead of the current user, and the groups whose permissions
 * count for it. A subclass may hand in the account and groups itself.
 */
public class PermissionCheckScope {

    private final UserAccount account;

    private final UserGroupManager groupManager;

    /**
     * For a subclass that overrides {@link #getUserAccount()} and, if it knows them, the groups.
     */
    protected PermissionCheckScope() {
        this( null, null );
    }

    /**
     * @param account the account to check, null for nobody
     */
    public PermissionCheckScope( UserAccount account ) {
        this( account, null );
    }

    /**
     * @param account the account to check, null for nobody
     * @param groupManager the group manager to take the groups of the account from, null for the usual one
     */
    public PermissionCheckScope( UserAccount account, UserGroupManager groupManager ) {
        this.account = account;
        this.groupManager = groupManager;
    }

    /**
     * @return the group manager to take the groups from
     */
    public UserGroupManager getGroupManager() {
        return groupManager == null ? UserGroupManager.getInstance() : groupManager;
    }

    /**
     * @return the account to check, may be null
     */
    public UserAccount getUserAccount() {
        return account;
    }

    /**
     * @return the active groups of the account, whose permissions count for it
     */
    public Set<UserGroupInfo> getUserGroups() {
        UserAccount user = getUserAccount();
        return user == null ? Collections.emptySet() : getGroupManager().getGroupsForUser( user.getID() );
    }

    /**
     * @return the group of all users, whose permissions count for everyone; null if there is none
     */
    public UserGroupInfo getAllUsersGroup() {
        return getGroupManager().getGroup( UsersAndGroups.GROUPID_ALLUSERS );
    }
}
