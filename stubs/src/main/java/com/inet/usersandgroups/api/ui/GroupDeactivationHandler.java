// Stand-in for the platform's handler of a group deactivation, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.ui;

import java.util.HashMap;

import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.UserGroupInfo;

/**
 * Deactivates the groups of one type in its own way; plugins register it.
 */
public interface GroupDeactivationHandler {

    /**
     * @return the group type it handles
     */
    GroupType getGroupType();

    /**
     * @param group the group
     * @param data the data of the request
     */
    void performDeactivation( UserGroupInfo group, HashMap<String, String> data );
}
