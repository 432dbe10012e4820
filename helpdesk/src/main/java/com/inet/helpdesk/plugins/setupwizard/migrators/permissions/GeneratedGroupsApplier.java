/*
 * Writes a generated group hierarchy into the user group system in a fixed order: all-users
 * permissions, then administrator memberships, then the dispatcher group, then resource group
 * permissions, and last the custom groups. Before anything is written, applyGeneratedGroups reads
 * the configured system permission setting and then forces it to "true" in the current
 * configuration. The value read before that change is handed to every updateGroupPermissions call,
 * where it decides whether addImplicitPermissions adds the configuration permission. Permission
 * lists passed to updateGroupPermissions are extended in place before they are copied into a set
 * for the group manager.
 */
package com.inet.helpdesk.plugins.setupwizard.migrators.permissions;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupKey;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Utility that applies a {@link GeneratedGroups generated group hierarchy}.<br>
 */
public class GeneratedGroupsApplier {

  private static final Permission configurationPermission = Permission.valueOf( "configuration" );

  /**
   * {@link UserGroupKey UserGroupKey} of the dispatchers group.
   */
  public static final UserGroupKey dispatcherGroupKey = UserGroupKey.of( "Dispatcher", UsersAndGroups.GROUPTYPE_STANDARD );

  private UserGroupManager groupManager;


  /**
   * Constructs a new applier instance.
   *
   * @param groupManager user group manager to use, must not be {@code null}
   * @throws IllegalArgumentException if {@code groupManager} is {@code null}
   */
  public GeneratedGroupsApplier( UserGroupManager groupManager ) {
    if (groupManager == null) {
      throw new IllegalArgumentException( "user group manager must not be null" );
    }

    this.groupManager = groupManager;
  }


  /**
   * Applies the given generated groups to the user group system.
   *
   * @param generatedGroups groups to set, must not be {@code null}
   * @throws SQLException if an SQL exception occurs
   */
  public void applyGeneratedGroups( GeneratedGroups generatedGroups ) throws SQLException {
    if (generatedGroups == null) {
      throw new IllegalArgumentException( "generated groups must not be null" );
    }

    Configuration config = ConfigurationManager.getInstance().getCurrent();
    // A missing setting defaults to "false", and any value other than "true" (ignoring case)
    // counts as disabled. It must be read before the put below, or every later check would see
    // "true".
    boolean systemPermissionEnabled = config.get( ConfigKey.SYSTEMPERMISSION_ENABLED.getKey(), "false" )
      .equalsIgnoreCase( "true" );

    // enable System Permission for the migration
    config.put( ConfigKey.SYSTEMPERMISSION_ENABLED.getKey(), "true" );

    // The all-users group is looked up by its fixed name and type. Its permissions skip
    // addImplicitPermissions, so no configuration or adhoc_service permission is added here.
    updateAllUsersPermissions( generatedGroups.getAllUsers().getPermissions() );

    // The Administrators group only gets members in this method; its permission list is never
    // written here.
    addMembers(
      generatedGroups.getAdministrators().getUserIds(),
      groupManager.getGroup(
        UsersAndGroups.GROUP_ADMINISTRATORS.getName(),
        UsersAndGroups.GROUPTYPE_ADMIN
      ).getID()
    );

    GroupDefinition dispatchties = generatedGroups.getDispatchers();
    // Reuses the group with this key if it exists, otherwise creates it, so the method can run
    // against a system that already has a dispatcher group.
    GUID dispatcherGuid = ensureGroup( dispatcherGroupKey.getName(), dispatcherGroupKey.getType() );

    addMembers(
      dispatchties.getUserIds(),
      dispatcherGuid
    );

    updateGroupPermissions(
      dispatchties.getPermissions(),
      dispatcherGuid,
      systemPermissionEnabled
    );

    // Resource groups are addressed by the ID stored in each definition. Nothing here creates them
    // or adds members, only their permissions are updated.
    for (GroupDefinition resource : generatedGroups.getResources()) {
      updateGroupPermissions(
        resource.getPermissions(),
        resource.getID(),
        systemPermissionEnabled
      );
    }

    for (GroupDefinition group : generatedGroups.getGroups()) {
      // Custom groups are looked up by name as standard groups. An existing group with the same
      // name is reused and receives these members and permissions.
      GUID groupID = ensureGroup( group.name(), UsersAndGroups.GROUPTYPE_STANDARD );

      addMembers(
        group.getUserIds(),
        groupID
      );

      updateGroupPermissions(
        group.getPermissions(),
        groupID,
        systemPermissionEnabled
      );
    }
  }


  /**
   * Returns the ID of the existing group with this name and type; only when none is found is a new
   * group created with empty group data.
   */
  private GUID ensureGroup( String name, GroupType groupType ) {
    UserGroupInfo group = groupManager.getGroup( name, groupType );
    if (group != null) {
      return group.getID();
    }

    return groupManager.createGroup( name, groupType, new MutableUserGroupData() );
  }


  private void addMembers( List<GUID> userIds, GUID groupId ) throws SQLException {
    for (GUID userId : userIds) {
      // Adds each user separately with an empty membership-type array. An empty ID list adds
      // nobody.
      groupManager.addUserToGroup( userId, groupId, new MembershipType[0] );
    }
  }


  private void updateAllUsersPermissions( List<Permission> permissions ) {
    GUID groupId = groupManager
      .getGroup( UsersAndGroups.GROUP_ALLUSERS.getName(), UsersAndGroups.GROUPTYPE_ALLUSERS )
      .getID();

    // Copying into a HashSet collapses duplicate entries in the list.
    groupManager.updateGroupPermissions( groupId, new HashSet<>( permissions ), Collections.emptySet() );
  }


  private void updateGroupPermissions( List<Permission> permissions, GUID groupId, boolean systemPermissionEnabled ) {
    // Runs before the copy below, so the implicit permissions reach the group manager and also
    // remain in the caller's list.
    addImplicitPermissions( permissions, systemPermissionEnabled );
    groupManager.updateGroupPermissions( groupId, new HashSet<>( permissions ), Collections.emptySet() );
  }


  private void addImplicitPermissions( List<Permission> permissions, boolean systemPermissionEnabled ) {
    // Example: with the system permission disabled, [USERS_AND_GROUPS_MANAGER] becomes
    // [USERS_AND_GROUPS_MANAGER, configuration]. With it enabled, the list stays unchanged. The
    // contains check keeps the permission from being added twice.
    if (!systemPermissionEnabled && permissions.contains( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ) && !permissions.contains(
      configurationPermission )) {
      permissions.add( configurationPermission );
    }

    // Any list holding REPORTS also receives adhoc_service; that permission is created if it does
    // not exist yet.
    if (permissions.contains( HdPermissions.REPORTS )) {
      Permission adhocServicePermission = Permission.valueOfExistingOrCreate( "adhoc_service" );
      if (!permissions.contains( adhocServicePermission )) {
        permissions.add( adhocServicePermission );
      }
    }
  }
}
