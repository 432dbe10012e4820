// Stand-in for the platform's changes of a group from the users and groups manager, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.ui.fields;

import com.inet.usersandgroups.api.groups.MutableUserGroupData;

/**
 * The changes of a group that a form collects before they are saved.
 */
public class UserGroupUpdateData {

    private final MutableUserGroupData groupData = new MutableUserGroupData();

    /**
     * @return the changed field values
     */
    public MutableUserGroupData getUserGroupData() {
        return groupData;
    }
}
