// Stand-in for the platform's storage interface of groups, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.groups.persistence;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;

/**
 * Stores the groups for the {@link com.inet.usersandgroups.api.groups.BaseUserGroupManager}. Each changing method
 * returns the group as it is stored afterwards.
 */
public interface UserGroupPersistence {

    /**
     * Prepares the storage.
     * @param groupTypes the known group types
     */
    void init( Set<GroupTypeDef> groupTypes );

    /**
     * @param groupID the new ID
     * @param parentID the parent or null
     * @param groupName the name
     * @param groupType the type
     * @param lastModified the time of the change
     * @param groupData the field values
     * @return the stored group
     */
    UserGroupInfo saveNew( GUID groupID, GUID parentID, String groupName, GroupType groupType, long lastModified, MutableUserGroupData groupData );

    /**
     * @param groupID the group
     * @param newGroupName the new name
     * @param lastModified the time of the change
     * @return the stored group
     */
    UserGroupInfo setGroupName( GUID groupID, String newGroupName, long lastModified );

    /**
     * @param groupID the group
     * @param lastModified the time of the change
     * @param groupData the values to change
     * @return the stored group
     */
    UserGroupInfo updateGroupData( GUID groupID, long lastModified, MutableUserGroupData groupData );

    /**
     * @param groupID the group
     * @param lastModified the time of the change
     * @param membersToAdd the members and types to add
     * @param membersToRemove the members and types to remove; an empty set removes the member
     * @return the stored group
     */
    UserGroupInfo updateMembers( GUID groupID, long lastModified, Map<GUID, Set<MembershipType>> membersToAdd, Map<GUID, Set<MembershipType>> membersToRemove );

    /**
     * @param groupID the group
     * @param lastModified the time of the change
     * @param permissionsToAdd the keys of the permissions to give
     * @param permissionsToRemove the keys of the permissions to take
     * @return the stored group
     */
    UserGroupInfo updatePermissions( GUID groupID, long lastModified, Set<String> permissionsToAdd, Set<String> permissionsToRemove );

    /**
     * @param groupID the group
     * @param parentID the new parent or null
     * @param lastModified the time of the change
     * @return the stored group
     */
    UserGroupInfo setParentGroup( GUID groupID, GUID parentID, long lastModified );

    /**
     * @param groupID the group to delete
     */
    void delete( GUID groupID );

    /**
     * @param groupID the group
     * @param key the key
     * @return the data or null
     */
    InputStream loadBinaryData( GUID groupID, String key );

    /**
     * @param groupID the group
     * @param key the key
     * @param in the data
     * @param length the length in bytes
     * @param lastModified the time of the change
     * @return the stored group
     */
    UserGroupInfo saveBinaryData( GUID groupID, String key, InputStream in, int length, long lastModified );

    /**
     * @param groupID the group
     * @param key the key
     * @param lastModified the time of the change
     * @return the stored group
     */
    UserGroupInfo deleteBinaryData( GUID groupID, String key, long lastModified );

    /**
     * @param groupID the group
     * @param lastModified the time of the change
     * @return the stored group
     */
    UserGroupInfo reactivate( GUID groupID, long lastModified );

    /**
     * @param groupID the group
     * @param removeMembershipData whether the members are removed
     * @param lastModified the time of the change
     * @return the stored group
     */
    UserGroupInfo deactivate( GUID groupID, boolean removeMembershipData, long lastModified );

    /**
     * Deletes all groups.
     */
    void deleteAll();

    /**
     * @param groupID the group
     * @return the group or null
     */
    UserGroupInfo load( GUID groupID );

    /**
     * @return all stored groups
     */
    Iterator<UserGroupInfo> getUserGroupInfoIterator();
}
