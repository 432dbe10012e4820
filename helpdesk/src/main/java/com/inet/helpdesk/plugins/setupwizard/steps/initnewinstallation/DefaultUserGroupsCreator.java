/*
 * Creates three resource-type user groups with fixed names through the shared UserGroupManager,
 * each carrying the default working hours in its working-hours field.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.initnewinstallation;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldWorkingHours;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupManager;

/**
 * Provides methods for creating default user groups
 */
public class DefaultUserGroupsCreator {

    /**
     * Names of the groups to create, in this order; each one becomes a group of type
     * HDUsersAndGroups.RESOURCE.
     */
    private static final String[] DEFAULT_GROUP_NAMES = new String[] {
        "Netzadministrator",
        "First Level Support",
        "Second Level Support"
    };
    /**
     * Creates the default resource groups with the default working hours.
     */
    public void createDefaultGroups() {
        UserGroupManager manager = UserGroupManager.getInstance();

        for (String groupName : DEFAULT_GROUP_NAMES) {
            // A new data object on each pass keeps the field values of each group separate.
            MutableUserGroupData groupData = new MutableUserGroupData();
            groupData.put(HDUsersAndGroups.RES_FIELD_WORKING_HOURS, ResourceFieldWorkingHours.DEFAULT_WORKING_HOURS);
            manager.createGroup(groupName, HDUsersAndGroups.RESOURCE, groupData);
        }
    }

}
