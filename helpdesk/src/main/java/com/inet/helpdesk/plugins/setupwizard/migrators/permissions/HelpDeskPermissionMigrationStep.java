/*
 * Maps help desk group types from the old permission setup onto current group keys for the generic
 * system permission migration. Old "Helpdesk" types become standard groups and old "Resource"
 * types become resource groups, both keeping the old name, while other types go to the superclass.
 * Resource keys are then resolved by numeric id, not by name.
 */
package com.inet.helpdesk.plugins.setupwizard.migrators.permissions;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.IHelpDeskUserGroupManager;
import com.inet.setupwizard.basicsteps.permissions.SystemPermissionMigrationStep;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupKey;
import com.inet.usersandgroups.api.groups.UserGroupManager;

public class HelpDeskPermissionMigrationStep extends SystemPermissionMigrationStep {

  public HelpDeskPermissionMigrationStep() {
    // The superclass receives a predicate that accepts only keys of the auth group type.
    super( false, key -> {
      return key.getType() == UsersAndGroups.GROUPTYPE_AUTH;
    } );
  }

  @Override
  protected UserGroupKey getCustomGroupKey( String oldGroupType, String oldGroupName ) {
    // old name: Helpdesk, new name: Standard
    if( oldGroupType.equalsIgnoreCase( "Helpdesk" ) ) {
      return UserGroupKey.of( oldGroupName, UsersAndGroups.GROUPTYPE_STANDARD );
    }

    if( oldGroupType.equalsIgnoreCase( "Resource" ) ) {
      return UserGroupKey.of( oldGroupName, HDUsersAndGroups.RESOURCE );
    }

    return super.getCustomGroupKey( oldGroupType, oldGroupName );
  }

  @Override
  protected UserGroupInfo getGroup( UserGroupKey groupKey, UserGroupManager groupManager) {
    if( groupKey.getType().equals( HDUsersAndGroups.RESOURCE ) ) {
      try {
        // A resource key's name must be the numeric resource id; a name such as "abc" is logged
        // and gives null.
        int resourceId = Integer.valueOf(groupKey.getName());
        return ((IHelpDeskUserGroupManager)groupManager).getUserGroupInfoForResourceId( resourceId );
      } catch( NumberFormatException e ) {
        HDLogger.error( e.getMessage() );
      }
      return null;
    }
    return super.getGroup( groupKey, groupManager );
  }
}
