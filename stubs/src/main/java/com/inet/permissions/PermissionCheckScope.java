// Stand-in for the platform's permission check for a given account, written from the program's calls; not the maker's code.
package com.inet.permissions;

import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * Names the account whose permissions are checked, instead of the current user.
 */
public class PermissionCheckScope {

    private final UserAccount account;

    private final UserGroupManager groupManager;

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
     * @return the group manager to take the groups from, null for the usual one
     */
    public UserGroupManager getGroupManager() {
        return groupManager;
    }

    /**
     * @return the account to check, may be null
     */
    public UserAccount getUserAccount() {
        return account;
    }
}
