/*
 * Declares the resource operations of the help desk group manager. Resources are looked up or
 * created by integer ID and identified by GUID, and a resource can be deactivated or deleted while
 * its tickets move to a target resource.
 */
package com.inet.helpdesk.usersandgroups.groups;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.groups.UserGroupInfo;

import javax.annotation.Nullable;

/**
 * Interface for the main functionality of the {@link HelpDeskUserGroupManager}.
 *
 */
public interface IHelpDeskUserGroupManager
{
  GUID createGroupForExistingResource( int resourceID, boolean mirror, @Nullable GUID managerID );

  UserGroupInfo getUserGroupInfoForResourceId( int resourceID );

  void deactivateResourceAndMoveTickets( GUID id, GUID targetResource );

  void deleteResourceAndMoveTickets( GUID id, GUID targetResource );

  boolean resourceHasTickets( GUID resourceID );
}
