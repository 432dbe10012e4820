/*
 * Supplies defaults for the user filters: they target Type.user and are applicable only when a
 * user is logged in and passes the users-and-groups manager admin permission check.
 */
package com.inet.helpdesk.usersandgroups.ui.filter;

import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.filter.UserOrGroupFilter;
import com.inet.usersandgroups.api.user.UserManager;

import javax.annotation.Nonnull;

/**
 * {@link UserOrGroupFilter} for all user/supporters related filter.
 * 
 */
public interface BaseUserFilter extends UserOrGroupFilter
{

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    default Type getFilterType(){
        return Type.user;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    default boolean isApplicable()
    {
        // A null account id means no logged-in user, so the filter is hidden without checking
        // permissions.
        if( UserManager.getInstance().getCurrentUserAccountID() == null )
        {
            return false;
        }
        return SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN );
    }
}
