/*
 * Returns the autotext list for the client's filter and search text, plus the group labels those
 * autotexts use. Both lists are sorted for display. Two flags are added from the current user's
 * role: one for any configuring access and one for admin rights. A missing current user sets both
 * flags to false instead of failing.
 */
package com.inet.helpdesk.config.autotext.handler;

import com.inet.helpdesk.config.autotext.LoadAutoTextUtil;
import com.inet.helpdesk.config.autotext.data.AutoTextEntry;
import com.inet.helpdesk.config.autotext.data.AvailableAutoTextsRequest;
import com.inet.helpdesk.config.autotext.data.AvailableAutoTextsResponse;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextManager;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Loads the autotexts available to the current user together with their groups and the user's permissions.
 */
public class LoadAvailableAutoTexts extends ServiceMethod<AvailableAutoTextsRequest, AvailableAutoTextsResponse>
{
    @Override
    public String getMethodName()
    {
        // Name under which clients call this service.
        return "autotext.loadavailableautotexts";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    public AvailableAutoTextsResponse invoke( @Nonnull HttpServletRequest req,
                                              @Nonnull HttpServletResponse resp,
                                              AvailableAutoTextsRequest payload )
        throws IOException
    {
        // The filter and search text are applied by LoadAutoTextUtil; everything after this works
        // only on the returned entries.
        List<AutoTextEntry> entries = LoadAutoTextUtil.getAutoTextEntries( payload.getFilter(), payload.getSearchfilter() );
        Set<String> userGroups = entries.stream().map( AutoTextEntry::getGroupLabel ).collect( Collectors.toSet() );
        List<String> groups = ( (AutoTextManager)ServerPluginManager.getInstance().getSingleInstance( AutoTextManager.class ) ).getAutoTextGroups();
        // Keeps only manager groups whose label occurs among the loaded entries, so groups without
        // matching autotexts are not listed.
        groups.retainAll( userGroups );

        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();

        // Each role check falls back to false, or to an empty group set, when no user is logged
        // in. The admin-group test then also yields false.
        boolean userIsAdmin = currentUserAccount != null ? currentUserAccount.getAccountType().equals( UserAccountType.Administrator )
                        : false;
        boolean userHasPermission =
            currentUserAccount != null
                            ? SystemPermissionChecker.hasAnyPermission( currentUserAccount.getID(), HdPermissions.TEMPLATE_DEFINITION,
                                                                        Permission.CONFIGURATION )
                            : false;
        Set<UserGroupInfo> groupsForUser = currentUserAccount != null ? UserGroupManager.getInstance().getGroupsForUser( currentUserAccount.getID() )
                        : new HashSet<>();
        boolean isAdminGroup = groupsForUser.contains( UserGroupManager.getInstance().getGroup( UsersAndGroups.GROUPID_ADMIN ) );
        boolean isSupporterGroup = currentUserAccount != null ? HDUsersAndGroups.isSupporter( currentUserAccount ) : false;

        // Any of the four roles counts, so supporter status alone is enough for this flag.
        boolean canAccess = userIsAdmin || isAdminGroup || userHasPermission || isSupporterGroup;

        // sort
        Collections.sort( entries, ( a, b ) -> a.getLabel().compareToIgnoreCase( b.getLabel() ) );
        // Empty group labels sort after all non-empty ones; the rest compare ignoring case. For
        // example ["b", "", "A"] becomes ["A", "b", ""].
        Collections.sort( groups, ( a, b ) -> {
            if( StringFunctions.isEmpty( a ) )
            {
                if( !StringFunctions.isEmpty( b ) )
                {
                    return 1;
                }
            }
            else if( StringFunctions.isEmpty( b ) )
            {
                return -1;
            }

            // Reached when both labels are non-empty or both are empty; two empty labels compare
            // equal.
            return a.compareToIgnoreCase( b );
        } );

        AvailableAutoTextsResponse availableAutoTextsResponse = new AvailableAutoTextsResponse( entries, groups );
        // The permission flag carries the combined access result, not only the
        // template/configuration permission.
        availableAutoTextsResponse.setUserHasPermission( canAccess );
        // Admin means an Administrator account type or membership in the admin group.
        availableAutoTextsResponse.setUserIsAdmin( userIsAdmin || isAdminGroup );
        return availableAutoTextsResponse;
    }
}
