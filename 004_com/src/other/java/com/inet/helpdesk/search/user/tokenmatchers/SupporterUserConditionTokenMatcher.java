package com.inet.helpdesk.search.user.tokenmatchers;

import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This is the search expression for the search token values "named" (users with named user licence permissions),
 * "supporter" (users with dispatcher or ticket resources read permissions) and "dispatcher" (users with dispatcher
 * permission)
 *
 */
public class SupporterUserConditionTokenMatcher extends UserConditionTokenMatcher
{
    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getToken()
    {
        return "supporter";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    Set<GUID> getAccountIDs( @Nonnull String value )
    {

        // Matching is case-insensitive, and an empty value means "supporter". An unknown value
        // returns an empty set, so it matches no one. A null result instead means everyone.
        switch( value.toLowerCase() )
        {
            case "named":
                return getUsersWithPermissions( true, HdPermissions.getNamedUserLicensePermissions() );
            case "supporter":
            case "":
                return getUsersWithPermissions( true, HdPermissions.DISPATCHER, HdPermissions.TICKET_RESOURCES_READ );
            case "dispatcher":
                // Unlike "supporter", this does not add members of resource groups.
                return getDispatcherIDs();
            default:
                return new HashSet<>();
        }
    }

    /**
     * Get an id list of all userIDs with the permission <code>Dispatcher</code>
     * @return a {@link Set} with all user IDs that have the <code>dispatcher</code> permissions, or null if all users have it
     */
    @Nullable
    public static Set<GUID> getDispatcherIDs()
    {
        // Passing false leaves resource-group members out.
        return getUsersWithPermissions( false, HdPermissions.DISPATCHER );
    }

    /**
     * Get an id list of all userIDs for a specific permission (directly assined to or over an group).
     * 
     * @param ressourceMembers true searches for all user which are group members of ressources
     * @param permissions the search permissions
     * @return a {@link Set} with IDs of all that have the given permission, or null if all users have it
     */
    @Nullable
    static Set<GUID> getUsersWithPermissions( boolean ressourceMembers, Permission... permissions )
    {
        UserGroupManager groupManager = UserGroupManager.getRecoveryEnabledInstance();
        UserGroupInfo allUsersGroup = groupManager.getGroup( UsersAndGroups.GROUP_ALLUSERS );
        List<Permission> namedUserPermissions = Arrays.asList( permissions );
        // If system permissions are disabled, or the All Users group holds any of the requested
        // permissions, every user qualifies. Null is returned to signal this, and callers must
        // treat null as "all users".
        boolean isNamedUserPermissionGrantedToAll = !SystemPermissionChecker.SYSTEMPERMISSION_ENABLED.get()
            || allUsersGroup.getPermissions()
                            .stream()
                            .anyMatch( grantedPermission -> namedUserPermissions.contains( grantedPermission ) );
        if( isNamedUserPermissionGrantedToAll )
        {
            return null;
        }

        Set<GUID> userIDs = new HashSet<>();

        // The group search matches groups holding any of the permissions, admin-type groups, and
        // resource groups when ressourceMembers is true. Members of every matched group are
        // collected.
        Set<GUID> groupResult = groupManager.getSearchEngine()
                                            .simpleSearch( createSearchCommand( namedUserPermissions, true,
                                                                                ressourceMembers, false ) );
        for( GUID groupID : groupResult )
        {
            UserGroupInfo groupInfo = groupManager.getGroup( groupID );
            if( groupInfo != null )
            {
                userIDs.addAll( groupInfo.getMemberIDs() );
            }
        }

        UserManager userManager = UserManager.getRecoveryEnabledInstance();
        // The user search matches users holding a permission directly or having the Administrator
        // account type.
        Set<GUID> userResult = userManager.getSearchEngine()
                                          .simpleSearch( createSearchCommand( namedUserPermissions, false, false,
                                                                              true ) );
        // This is a union of group members and direct matches; the set drops users found both
        // ways.
        userIDs.addAll( userResult );

        return userIDs;
    }

    @Nonnull
    private static SearchCommand createSearchCommand( List<Permission> namedUserPermissions, boolean isGroup,
                                                      boolean includeResources, boolean includeAdministartor )
    {
        // Conditions are ORed, so holding any one of the permissions is enough.
        OrSearchExpression or = new OrSearchExpression();
        for( Permission permission : namedUserPermissions )
        {
            or.add( new SearchCondition( "permissions", SearchCondition.SearchTermOperator.KeyEquals, permission.getKey() ) );
        }
        if( isGroup )
        {
            or.add( new SearchCondition( "grouptype", SearchCondition.SearchTermOperator.Equals,
                                         UsersAndGroups.GROUPTYPE_ADMIN.getName() ) );
        }
        if( includeResources )
        {
            or.add( new SearchCondition( "grouptype", SearchCondition.SearchTermOperator.Equals,
                                         HDUsersAndGroups.RESOURCE.getName() ) );
        }
        if( includeAdministartor )
        {
            or.add( new SearchCondition( "useraccounttype", SearchCondition.SearchTermOperator.Equals,
                                         UserAccountType.Administrator.name() ) );
        }
        return new SearchCommand( or );
    }

}
