/*
 * Grants the dispatcher permission to a standard group named Dispatcher, creating that group first
 * if the manager does not return it. It then grants the two users-and-groups manager permissions
 * to the supporters group. The caller supplies the UserGroupManager, and any SQLException from the
 * permission updates propagates to it.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.initnewinstallation;

import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupKey;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 *	Helper class to bind the default dispatcher permissions.
 */
public class DispatcherGroupPermissions {

    /**
     * The same name and standard group type are used for both the lookup and the creation, so a
     * second run finds the group that the first run made.
     */
    public static final UserGroupKey DISPATCHER_GROUP_KEY = UserGroupKey.of("Dispatcher", UsersAndGroups.GROUPTYPE_STANDARD);

    /**
     * Applies the default permissions to the predefined Dispatcher group and to the supporters group.
     *
     * @param manager The Usergroupmanager
     * @throws SQLException If an error occurs while applying the permissions.
     */
    public void applyDispatcherPermissions(UserGroupManager manager)  throws SQLException {
        SetupLogger.LOGGER.info("[Permissions] Setting default permissions for predefined user groups.");
        UserGroupInfo dispatcherGroupInfo = manager.getGroup(DISPATCHER_GROUP_KEY.getName(), DISPATCHER_GROUP_KEY.getType());
        GUID groupId;
        // A non-null result means the group already exists, and its ID is reused so no second
        // Dispatcher group is created.
        if (dispatcherGroupInfo != null) {
            SetupLogger.LOGGER.info("[Permissions] Dispatcher Group is already present.");
            groupId = dispatcherGroupInfo.getID();
        } else {
            groupId = manager.createGroup(DISPATCHER_GROUP_KEY.getName(), DISPATCHER_GROUP_KEY.getType(), new MutableUserGroupData());
            SetupLogger.LOGGER.info("[Permissions] Dispatcher Group was not present and was added.");
        }
            // The group's ID, whether found or just created, receives only the dispatcher
            // permission here.
            Set permissions = new HashSet<>();
            permissions.add(HdPermissions.DISPATCHER);
            manager.updateGroupPermissions(groupId, permissions, Collections.emptySet());

            manager.updateGroupPermissions(HDUsersAndGroups.GROUPID_SUPPORTERS, Set.of(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER, UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_CREATEUSERS), Set.of());
    }
}
