/*
 * Resolves the "supporter" search tag to the active user IDs that hold given helpdesk permissions.
 * Users count if they hold a permission directly or are administrators, or belong to an active
 * group that holds one, is an admin group or, if asked, is a resource group. A null result means
 * no narrowing: system permissions are off, or the all-users group already grants a checked
 * permission with all its parents. The static lookup is also used by the enduser tag and for
 * dispatcher IDs.
 */
package com.inet.helpdesk.search.user.tokenmatchers;

import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SearchExpression;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SupporterUserConditionTokenMatcher extends UserConditionTokenMatcher
{

    @Override
    public String getTag()
    {
        return "supporter";
    }

    public @Nonnull String getDisplayName()
    {
        return "supporter";
    }

    @Override
    @Nullable
    Set<GUID> getAccountIDs( @Nonnull String value )
    {
        // Values are case-insensitive: "named" uses the named-user license permissions,
        // "supporter" or an empty value uses dispatcher or ticket-resource-read, and "dispatcher"
        // uses dispatcher alone.
        switch( value.toLowerCase() )
        {
            case "named":
                return getUsersWithPermissions( true, HdPermissions.getNamedUserLicensePermissions() );
            case "supporter":
            case "":
                return getUsersWithPermissions( true, HdPermissions.DISPATCHER, HdPermissions.TICKET_RESOURCES_READ );
            case "dispatcher":
                return getDispatcherIDs();
            // An unknown value such as "foo" gives an empty set, not null, so the search is
            // narrowed to no listed account instead of all users.
            default:
                return new HashSet<>();
        }
    }

    /**
     * Resource group members are left out here, so only holders of the dispatcher permission
     * itself, admin group members and administrators are returned.
     */
    public static @Nullable Set<GUID> getDispatcherIDs()
    {
        return getUsersWithPermissions( false, HdPermissions.DISPATCHER );
    }

    /**
     * Get all users where one of the permissions passd is assigned.
     * 
     * @param ressourceMembers if true then member of resource groups are also returned
     * @param permissions to be checked
     * @return list of all user IDs or null if one of the permission is assigned to all users or if system permissions are disabled
     */
    static @Nullable Set<GUID> getUsersWithPermissions(boolean ressourceMembers, Permission... permissions)
    {
        UserGroupManager groupManager = UserGroupManager.getRecoveryEnabledInstance();
        UserGroupInfo allUsersGroup = groupManager.getGroup( UsersAndGroups.GROUP_ALLUSERS );
        List<Permission> permissionsList = Arrays.asList(permissions);

        if( !SystemPermissionChecker.SYSTEMPERMISSION_ENABLED.get() )
        {
            return null;
        }

        Set<Permission> allUsersPermissions = allUsersGroup.getPermissions();
        // For each checked permission, its chain of parent keys is walked up to the root. If
        // permission P has parent Q, the all-users group must hold both P and Q; then P is granted
        // to everyone and null is returned.
        if (permissionsList.stream().anyMatch(permissionToCheck -> {
            Collection<Permission> permissionsPlusParents = new HashSet<>();
            permissionsPlusParents.add(permissionToCheck);

            // search up for possible module dependencies
            while (permissionToCheck.getParentKey() != null) {
                permissionToCheck = Permission.valueOfExistingOrCreate(permissionToCheck.getParentKey());
                permissionsPlusParents.add(permissionToCheck);
            }

            return allUsersPermissions.containsAll( permissionsPlusParents );
        }))
        {
            return null;
        }

        Set<GUID> userIDs = new HashSet<>();
        // add users and groups with permission assigend
        Set<GUID> groupResult = groupManager.getSearchEngine().simpleSearch( createSearchCommand( permissionsList, true, ressourceMembers, false ) );

        for( GUID groupID : groupResult )
        {
            UserGroupInfo groupInfo = groupManager.getGroup( groupID );
            if( groupInfo != null && groupInfo.isActive() )
            {
                userIDs.addAll( groupInfo.getMemberIDs() );
            }
        }

        UserManager userManager = UserManager.getRecoveryEnabledInstance();

        // User search: accounts holding a listed permission directly, or of type Administrator,
        // are added to the group members.
        Set<GUID> userResult = userManager.getSearchEngine().simpleSearch( createSearchCommand( permissionsList, false, false, true ) );
        userIDs.addAll( userResult );

        // Member IDs from groups may point to missing or inactive accounts, so every collected ID
        // is checked and dropped unless its account exists and is active.
        userIDs.removeIf( userID -> {

            UserAccount userAccount = userManager.getUserAccount( userID );
            return userAccount == null || !userAccount.isActive();
        } );

        return userIDs;
    }

    /**
     * get the {@link SearchCommand} for the users or groups.
     * @param namedUserPermissions with permission
     * @param isGroup set to true to seach groups
     * @param includeResources include the resource groups in the search
     * @param includeAdministartor include administrator accounts in the search
     *
     * @return the criteria
     */
    private static @Nonnull SearchCommand createSearchCommand( List<Permission> namedUserPermissions, boolean isGroup, boolean includeResources, boolean includeAdministartor )
    {
        // All conditions are joined by OR, so one match on a permission key or a group or account
        // type is enough.
        OrSearchExpression or = new OrSearchExpression();
        for( Permission permission : namedUserPermissions )
        {
            or.add( new SearchCondition( "permissions", SearchTermOperator.Equals, permission.getKey() ) );
        }
        if( isGroup )
        {
            or.add( new SearchCondition( "grouptype", SearchTermOperator.Equals, UsersAndGroups.GROUPTYPE_ADMIN.getName() ) );
        }
        if( includeResources )
        {
            or.add( new SearchCondition( "grouptype", SearchTermOperator.Equals, HDUsersAndGroups.RESOURCE.getName() ) );
        }
        if( includeAdministartor )
        {
            or.add( new SearchCondition( "useraccounttype", SearchTermOperator.Equals, UserAccountType.Administrator.name() ) );
        }
        return new SearchCommand( new SearchExpression[]{or} );
    }

    @Override
    public boolean isTextSearchEnabled()
    {
        // Without a logged-in user there is no text search. Otherwise only users with the
        // users-and-groups manager admin permission may search by text.
        if( UserManager.getInstance().getCurrentUserAccountID() == null )
        {
            // no text search if not logged in
            return false;
        }
        return SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN );
    }

}
