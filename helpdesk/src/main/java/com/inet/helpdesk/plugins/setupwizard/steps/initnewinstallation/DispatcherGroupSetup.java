package com.inet.helpdesk.plugins.setupwizard.steps.initnewinstallation;

import static com.inet.helpdesk.plugins.setupwizard.migrators.permissions.GeneratedGroupsApplier.dispatcherGroupKey;

import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.id.GUID;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;

/**
 * Tasks to setup the dispatcher group.
 */
public class DispatcherGroupSetup
{

  /**
   * This will create the dispatcher group if it is missing and add the dispatcher permission to the group.
   *
   * @param userGroupManager needed to get a group
   * @throws SQLException when there is a problem to update the default permissions
   */
  public void createDispatcherGroup( UserGroupManager userGroupManager) throws SQLException
  {
    SetupLogger.LOGGER.info( "[Permissions] Setting default permissions for predefined user groups." );

    // The lookup uses the shared dispatcherGroupKey name and type, so a repeated run reuses the
    // existing group instead of creating a second one.
    UserGroupInfo group = userGroupManager.getGroup( dispatcherGroupKey.getName(),
                                                     dispatcherGroupKey.getType() );
    GUID id;

    if( group != null )
    {
      SetupLogger.LOGGER.info( "[Permissions] Dispatcher Group is already present." );
      id = group.getID();
    }
    else
    {
      id = userGroupManager.createGroup( dispatcherGroupKey.getName(),
                                         dispatcherGroupKey.getType(),
                                         new MutableUserGroupData() );
      SetupLogger.LOGGER.info( "[Permissions] Dispatcher Group was not present and was added." );
    }
    // Runs whether the group was found or just created. Only DISPATCHER is passed, with an empty
    // second set.
    HashSet permissions = new HashSet<>( );
    permissions.add( HdPermissions.DISPATCHER );
    userGroupManager.updateGroupPermissions( id, permissions, Collections.emptySet() );
  }
}
