// Stand-in for the platform's group event listener, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.groups;

import java.util.Map;
import java.util.Set;

import com.inet.id.GUID;

/**
 * Is told of the changes of groups.
 */
public interface UserGroupEventListener {

    /**
     * @param groupInfo the new group
     */
    void groupCreated( UserGroupInfo groupInfo );

    /**
     * @param previousGroupName the name before
     * @param groupInfo the group
     */
    void groupRenamed( String previousGroupName, UserGroupInfo groupInfo );

    /**
     * @param groupInfo the group with its new parent
     */
    void groupParentChanged( UserGroupInfo groupInfo );

    /**
     * @param groupInfo the group with its new field values
     */
    void groupDataUpdated( UserGroupInfo groupInfo );

    /**
     * @param groupInfo the group with its new members
     */
    default void groupMembersUpdated( UserGroupInfo groupInfo ) {
    }

    /**
     * @param groupInfo the group with its new members
     * @param addedMemberships the added members and types
     * @param removedMemberships the removed members and types
     */
    default void groupMembersUpdated( UserGroupInfo groupInfo, Map<GUID, Set<MembershipType>> addedMemberships, Map<GUID, Set<MembershipType>> removedMemberships ) {
        groupMembersUpdated( groupInfo );
    }

    /**
     * @param groupInfo the deleted group
     */
    void groupDeleted( UserGroupInfo groupInfo );

    /**
     * @param groupInfo the deactivated group
     */
    default void groupDeactivated( UserGroupInfo groupInfo ) {
    }

    /**
     * @param groupInfo the reactivated group
     */
    default void groupReactivated( UserGroupInfo groupInfo ) {
    }

    /**
     * @param groupInfo the group with its new permissions
     */
    default void groupPermissionsUpdated( UserGroupInfo groupInfo ) {
        groupDataUpdated( groupInfo );
    }
}
