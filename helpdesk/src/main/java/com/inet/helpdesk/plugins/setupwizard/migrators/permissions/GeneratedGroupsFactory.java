/*
 * Derives a group hierarchy from the per-user permission data held by MigrationPermissionsDao.
 * buildGeneratedGroups runs its steps in a fixed order: all users, then administrators,
 * dispatchers, resource groups and last custom groups. Except for the dispatcher fallback, each
 * step that builds a non-empty group calls coverPermissions for that group's users and
 * permissions. This marks them in the migration data so that later queries for uncovered
 * permissions see only what remains. The expanded all-users permissions are removed from the
 * administrator, dispatcher and resource groups, so a permission granted to everyone is not
 * repeated in a narrower group.
 */
package com.inet.helpdesk.plugins.setupwizard.migrators.permissions;

import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.UsersAndGroups;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Factory class for {@link GeneratedGroups}.<br>
 */
class GeneratedGroupsFactory {

  /**
   * The migration data source. It is both queried and updated through coverPermissions while
   * groups are built.
   */
  private MigrationPermissionsDao userInfoRepository;

  private ResourceDao resourcesRepository;

  private PermissionImplications permissionsPatcher;

  private CommonPermissionsFinder commonPermissionsFinder;

  private PermissionBitmask2 bitmaskUtils;


  /**
   * Constructs a new factory instance.
   *
   * @param userInfoRepository      user info repository to use, must not be {@code null}
   * @param resourcesRepository     resources repository to use, must not be {@code null}
   * @param permissionsPatcher      permission implications utility to use, must not be {@code null}
   * @param commonPermissionsFinder finder for common permissions, must not be {@code null}
   * @param bitmaskUtils            permissions bit masks utils to use, must not be {@code null}
   * @throws IllegalArgumentException if any of the given parameters is {@code null}
   */
  public GeneratedGroupsFactory(
    MigrationPermissionsDao userInfoRepository,
    ResourceDao resourcesRepository,
    PermissionImplications permissionsPatcher,
    CommonPermissionsFinder commonPermissionsFinder,
    PermissionBitmask2 bitmaskUtils
  ) {
    // Checks every argument before any field is assigned, so a failed check leaves no half-built
    // factory.
    throwExceptionIfNull( userInfoRepository, "userInfoMigrationRepository" );
    throwExceptionIfNull( resourcesRepository, "resourcesRepository" );
    throwExceptionIfNull( permissionsPatcher, "permissionsPatcher" );
    throwExceptionIfNull( commonPermissionsFinder, "commonPermissionsFinder" );
    throwExceptionIfNull( bitmaskUtils, "permissionsBitmaskUtils" );

    this.userInfoRepository = userInfoRepository;
    this.resourcesRepository = resourcesRepository;
    this.permissionsPatcher = permissionsPatcher;
    this.commonPermissionsFinder = commonPermissionsFinder;
    this.bitmaskUtils = bitmaskUtils;
  }


  private void throwExceptionIfNull( Object object, String name ) {
    if (object == null) {
      throw new IllegalArgumentException( name + " must not be null" );
    }
  }


  /**
   * Builds the generated groups:
   *
   * <ul>
   * <li>all users group with the permissions all users have in common, except the default all users
   * permissions</li>
   * <li>administrators group</li>
   * <li>dispatchers group</li>
   * <li>groups for each resource whose users have common permissions</li>
   * <li>custom groups for each remaining combination of uncovered permissions, named Group-0, Group-1, etc. with
   * numbers padded by leading zeros to equal length</li>
   * </ul>
   *
   * @return generated groups for user management
   * @throws SQLException on SQL error
   */
  public GeneratedGroups buildGeneratedGroups() throws SQLException {
    // The default all-users permissions are passed as an exclusion list, so the group only holds
    // permissions beyond those defaults.
    GroupDefinition allUsersGroup = buildAllUsersGroup( defaultAllUsersPermissions() );

    List<Permission> generatedAllUsersPermissions = allUsersGroup.getPermissions();
    // The return value of expand is not used. The list itself, after expansion, is what the later
    // builders subtract.
    permissionsPatcher.expand( generatedAllUsersPermissions );

    GroupDefinition administratorsGroup = buildAdministratorsGroup( generatedAllUsersPermissions );
    GroupDefinition dispatchersGroup = buildDispatcherGroup( generatedAllUsersPermissions );

    List<GroupDefinition> resourceGroups = buildResourceGroups( generatedAllUsersPermissions );
    List<GroupDefinition> commonPermissionsGroups = new ArrayList<>();
    // Custom groups are built only while some permission is still uncovered after the earlier
    // steps have covered theirs.
    if (!userInfoRepository.hasNoUncoveredPermissions()) {
      commonPermissionsGroups = buildCustomGroups();
    }

    GeneratedGroups generatedGroups = new GeneratedGroups();
    generatedGroups.setAllUsers( allUsersGroup );
    generatedGroups.setAdministrators( administratorsGroup );
    generatedGroups.setDispatchers( dispatchersGroup );
    generatedGroups.setResources( resourceGroups );
    generatedGroups.setGroups( commonPermissionsGroups );

    return generatedGroups;
  }


  /**
   * Returns a group with no permissions and no members when unprivileged users exist, when the
   * query returns no users, or when nothing remains after the defaults are removed. The member
   * list is empty in every case.
   */
  private GroupDefinition buildAllUsersGroup( List<Permission> defaultPermissions ) throws SQLException {
    String groupName = "All users";

    // empty all users group if there are unprivileged users
    if (userInfoRepository.hasUnprivilegedUsers()) {
      return new GroupDefinition( groupName, new ArrayList<>(), new ArrayList<>() );
    }

    // Queries with an empty list of required permissions.
    List<UserPermissionEntry> allUsers = userInfoRepository.getUsersWithAllPermissions( new ArrayList<>() );
    if (allUsers.isEmpty()) {
      return new GroupDefinition( groupName, new ArrayList<>(), new ArrayList<>() );
    }

    // Example: users with common permissions [REPORTS, OPTIONS] and OPTIONS among the defaults
    // give [REPORTS].
    List<Permission> commonPermissions = commonPermissionsOf( allUsers );

    // exclude already covered permissions
    commonPermissions.removeAll( defaultPermissions );
    if (commonPermissions.isEmpty()) {
      return new GroupDefinition( groupName, new ArrayList<>(), new ArrayList<>() );
    }

    // Marks the remaining permissions as covered for every queried user before the other builders
    // run.
    grantPermissions( commonPermissions, allUsers );

    return new GroupDefinition( groupName, commonPermissions, new ArrayList<>() );
  }


  /**
   * With no matching users, the group holds only DISPATCHER and has no members. Otherwise it holds
   * the users' common permissions minus the all-users ones. If that result is empty, an
   * IllegalStateException is thrown. The result is then expanded and marked covered.
   */
  private GroupDefinition buildDispatcherGroup( List<Permission> generatedAllUsersPermissions ) throws SQLException {
    String groupName = GeneratedGroupsApplier.dispatcherGroupKey.getName();
    List<UserPermissionEntry> dispatchers = userInfoRepository.getUsersWithDefaultPermissions();

    if (dispatchers.isEmpty()) {
      List<Permission> defaultPermissions = new ArrayList<Permission>() {
        {
          add( HdPermissions.DISPATCHER );
        }
      };
      return new GroupDefinition( groupName, defaultPermissions, extractGuids( dispatchers ) );
    }

    List<Permission> commonPermissions = commonPermissionsOf( dispatchers );

    // exclude 'all users' permissions
    commonPermissions.removeAll( generatedAllUsersPermissions );
    if (commonPermissions.isEmpty()) {
      throw new IllegalStateException( "group dispatchers must grant at least dispatcher permission" );
    }
    permissionsPatcher.expand( commonPermissions );

    grantPermissions( commonPermissions, dispatchers );

    return new GroupDefinition( groupName, commonPermissions, extractGuids( dispatchers ) );
  }


  /**
   * Selects the users holding every default administrator permission. If there are none, the group
   * gets a fresh copy of the defaults and no members. Otherwise it gets their common permissions
   * minus the all-users ones and throws if nothing remains. Unlike the dispatcher list, this
   * result is not expanded.
   */
  private GroupDefinition buildAdministratorsGroup( List<Permission> generatedAllUsersPermissions ) throws SQLException {
    String groupName = UsersAndGroups.GROUP_ADMINISTRATORS.getName();
    List<UserPermissionEntry> administrators = userInfoRepository.getUsersWithAllPermissions( defaultAdministratorPermissions() );

    if (administrators.isEmpty()) {
      return new GroupDefinition( groupName, defaultAdministratorPermissions(), extractGuids( administrators ) );
    }

    List<Permission> commonPermissions = commonPermissionsOf( administrators );

    // exclude 'all users' permissions
    commonPermissions.removeAll( generatedAllUsersPermissions );
    if (commonPermissions.isEmpty()) {
      throw new IllegalStateException( "group Administrators must grant at least administrative permissions" );
    }

    grantPermissions( commonPermissions, administrators );

    return new GroupDefinition( groupName, commonPermissions, extractGuids( administrators ) );
  }


  private List<GroupDefinition> buildResourceGroups( List<Permission> generatedAllUsersPermissions ) throws SQLException {
    List<GroupDefinition> resourceGroups = new ArrayList<>();
    for (Resource resource : resourcesRepository.getResources()) {
      // Converts each helpdesk integer user ID into the GUID of that user's account.
      List<GUID> resourceUsers = resourcesRepository.getUserIdsForResource( resource.id() )
        .stream()
        .map( hdId -> HDUsersAndGroups.getUserAccount( hdId.intValue() ).getID() )
        .collect( Collectors.toList() );

      // A resource is skipped if it has no users or if any of its users is missing from the
      // migration data.
      if (resourceUsers.isEmpty() || !userInfoRepository.containsAllUsers( resourceUsers )) {
        continue;
      }

      List<UserPermissionEntry> resourceUserList = userInfoRepository.getPermissionsForUsers( resourceUsers );

      List<Permission> commonPermissions = commonPermissionsOf( resourceUserList );

      // exclude permissions of the parent groups, dispatchers
      commonPermissions.removeAll( generatedAllUsersPermissions );
      // Dispatcher and ticket-resource permissions are removed so that resource groups never grant
      // them. A resource whose users share nothing else gets no group.
      commonPermissions.remove( HdPermissions.DISPATCHER );
      commonPermissions.remove( HdPermissions.TICKET_RESOURCES_READ );
      commonPermissions.remove( HdPermissions.TICKET_RESOURCES_READ_WRITE );
      if (commonPermissions.isEmpty()) {
        continue;
      }
      permissionsPatcher.expand( commonPermissions );

      grantPermissions( commonPermissions, resourceUserList );

      // The resource's existing group ID is stored in the definition, and the applier later
      // updates that group by this ID.
      resourceGroups.add( GroupDefinition.create(
        resource.name(),
        commonPermissions,
        extractGuids( resourceUserList ),
        resource.getGroupId()
      ) );
    }

    return resourceGroups;
  }


  /**
   * Builds one group per distinct uncovered permission bitmask that maps to at least one
   * permission and still has users. The counter increases only when a group is added, so the names
   * stay consecutive even when bitmasks are skipped.
   */
  List<GroupDefinition> buildCustomGroups() throws SQLException {
    List<GroupDefinition> customGroups = new ArrayList<>();

    int groupCounter = 0;
    for (PermissionBitmask bitmask : userInfoRepository.getDistinctUncoveredPermissions()) {
      List<Permission> commonPermissions = bitmaskUtils.toPermissions( bitmask );
      if (commonPermissions.isEmpty()) {
        continue;
      }

      List<GUID> customUserList = userInfoRepository.getUsersWithUncoveredPermissions( commonPermissions );
      if (customUserList.isEmpty()) {
        continue;
      }

      permissionsPatcher.expand( commonPermissions );

      // Marks these users' permissions as covered before the next bitmask is processed.
      userInfoRepository.coverPermissions( customUserList, commonPermissions );

      String groupName = "Group-" + groupCounter++;
      customGroups.add( new GroupDefinition( groupName, commonPermissions, customUserList ) );
    }

    // pad the group numbers with leading zeros to equal length
    int digits = String.valueOf( groupCounter ).length();
    // Example: with 12 groups the counter ends at 12, which gives 2 digits. "Group-3" becomes
    // "Group-03", and "Group-11" is kept as is.
    customGroups.stream().forEach( group -> {
      String groupName = group.name();
      // Takes the text after the first '-', which is the number appended above.
      String number = groupName.substring( groupName.indexOf( '-' ) + 1 );

      int totalZeros = digits - number.length();

      if (totalZeros > 0) {
        char[] zeros = new char[totalZeros];
        Arrays.fill( zeros, '0' );

        group.setGroupName( "Group-" + new String( zeros ) + number );
      }
    } );

    return customGroups;
  }


  /**
   * Only updates the migration data through coverPermissions; no user group is changed here.
   */
  private void grantPermissions( List<Permission> permissions, List<UserPermissionEntry> users )
    throws SQLException {

    userInfoRepository.coverPermissions( extractGuids( users ), permissions );
  }


  /**
   * Intersects the users' permission bitmasks through CommonPermissionsFinder. An empty user list
   * gives an empty mutable list.
   */
  private List<Permission> commonPermissionsOf( List<UserPermissionEntry> users ) throws SQLException {
    List<PermissionBitmask> bitmasks = users.stream()
      .map( UserPermissionEntry::getPermissions )
      .collect( Collectors.toList() );
    return commonPermissionsFinder.findCommonPermissions( bitmasks );
  }


  private List<GUID> extractGuids( List<UserPermissionEntry> users ) {
    return users.stream()
      .map( UserPermissionEntry::getUserId )
      .collect( Collectors.toList() );
  }


  /**
   * Each call builds a new mutable list, so callers can change their copy without affecting later
   * calls.
   */
  private List<Permission> defaultAdministratorPermissions() {
    return new ArrayList<Permission>() {
      {
        add( HdPermissions.ALL_ACTIONS );
        add( HdPermissions.OPTIONS );
        add( HdPermissions.AUTO_TEXT );
        add( HdPermissions.ITIL_DEFINITION );
        add( HdPermissions.ITIL_MANAGEMENT );
        add( HdPermissions.ITIL_PROTECTED );
        add( HdPermissions.TEMPLATE_DEFINITION );
        add( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER );
        add( HdPermissions.DISPATCHER );
        add( HdPermissions.FREE_LINKING );
        add( HdPermissions.INVENTORY_READ );
        add( HdPermissions.INVENTORY_READ_WRITE );
        add( Permission.valueOfExistingOrCreate( "knowledgeBase" ) );
        add( Permission.valueOfExistingOrCreate( "knowledgeBaseExperts" ) );
        add( Permission.valueOfExistingOrCreate( "knowledgeBaseAllCustomers" ) );
        add( Permission.valueOfExistingOrCreate( "knowledgeBaseEditDelete" ) );
        add( HdPermissions.REPORTS );
        add( HdPermissions.TICKET_RESOURCES_READ );
        add( HdPermissions.TICKET_RESOURCES_READ_WRITE );
      }
    };
  }


  /**
   * These permissions are excluded from the generated all-users group.
   */
  private List<Permission> defaultAllUsersPermissions() {
    return new ArrayList<Permission>() {
      {
        add( HdPermissions.DISPATCHER );
        add( HdPermissions.TICKET_RESOURCES_READ );
        add( HdPermissions.TICKET_RESOURCES_READ_WRITE );
        add( HdPermissions.OPTIONS );
        add( HdPermissions.AUTO_TEXT );
        add( HdPermissions.ITIL_DEFINITION );
        add( HdPermissions.TEMPLATE_DEFINITION );
        add( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER );
      }
    };
  }

}
