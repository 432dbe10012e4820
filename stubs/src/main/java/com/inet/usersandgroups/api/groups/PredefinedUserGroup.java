// Stand-in for the platform's group that a plugin brings, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.groups;

import com.inet.id.GUID;

/**
 * A group that exists from the start, with a fixed ID; the group manager creates it if it is missing.
 */
public class PredefinedUserGroup {

    private final UserGroupKey key;

    private final GUID id;

    private final MutableUserGroupData groupData;

    /**
     * @param key the name and type
     * @param id the fixed ID
     * @param groupData the initial field values
     */
    public PredefinedUserGroup( UserGroupKey key, GUID id, MutableUserGroupData groupData ) {
        this.key = key;
        this.id = id;
        this.groupData = groupData == null ? new MutableUserGroupData() : groupData;
    }

    /**
     * @return the name and type
     */
    public UserGroupKey getKey() {
        return key;
    }

    /**
     * @return the fixed ID
     */
    public GUID getID() {
        return id;
    }

    /**
     * @return the initial field values
     */
    public MutableUserGroupData getGroupData() {
        return groupData.copy();
    }

    /**
     * @return the name to show
     */
    public String getDisplayName() {
        return key.getName();
    }
}
