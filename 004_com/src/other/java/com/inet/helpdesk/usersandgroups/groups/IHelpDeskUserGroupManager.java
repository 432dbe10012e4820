package com.inet.helpdesk.usersandgroups.groups;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.groups.UserGroupInfo;

import javax.annotation.Nullable;

/**
 * API for group interactions with resources
 */
public interface IHelpDeskUserGroupManager {

  /**
   * Creates a new resource group unless there is exists a resource group with the same <code>resID</code>.
   * However, this method does not check for <code>parentGroupID</code> group's membership validity.
   * For instance, creating a resource group with {@link com.inet.helpdesk.usersandgroups.WorkGroup} parent group works.
   *
   * Once a new resource group is created, the license count will be updated (HdLicenseObserver.resetLicenseCount( ))
   *
   * @param resID resource ID for a new resource group
   * @param parentGroupID <i>nullable</i> parent group's id of a resource group. Passing a non-empty value does not mean
   *                      there is a <i>subgroup-parentgroup</i> relationship between two groups. <code>parentGroupID</code> is not
   *                      compulsory, if passed a non-empty value, then group of this <code>parentGroupID</code> and {@link com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldParentGroupID#FIELD_ID}
   *                      in <code>groupData</code> together determine the relationship.
   * @return new group's ID
   */
  GUID createGroupForActiveResource( int resID, @Nullable GUID parentGroupID );

  /**
   * @return user group info containing resource data of resource with specified resource id or null of it does not exist.
   */
  UserGroupInfo getUserGroupInfoForResourceId( int resourceId );

  /**
   * Function transfers all tickets which have assigned specified resource to another resource, removes resource group
   * members of a resource which has to be deleted and deletes the resource group
   *
   * @param resGroupToDeleteID ID of a resource group which has to be deleted
   * @param ticketTargetResGroupID ID of a resource group to whom tickets have to be assigned
   */
  void deleteResourceAndMoveTickets( GUID resGroupToDeleteID, GUID ticketTargetResGroupID );
}
