package com.inet.helpdesk.usersandgroups.groups;

import com.inet.error.PersistenceException;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionCreationListener;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldWorkingHours;
import com.inet.helpdesk.usersandgroups.groups.persistence.HelpDeskUserGroupPersistence;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchResult;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.FieldAndGroupTypeAssociation;
import com.inet.usersandgroups.api.FieldValidationException;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.BaseUserGroupManager;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.PredefinedUserGroup;
import com.inet.usersandgroups.api.groups.UserGroupEventListener;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.groups.search.UserGroupSearchEngine;
import com.inet.usersandgroups.api.user.AuthGroupMembersProvider;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nullable;

import srv.HdLicenseObserver;

/**
 * The extended {@link UserGroupManager} implementation used at the server side
 * <p>
 * Note: All methods which directly or indirectly modify the group information <b>should be</b> executed inside a
 * {@link com.inet.sql.TransactionManager transaction}
 * </p>
 */
public class HelpDeskUserGroupManager extends UserGroupManager
                                      implements ConnectionCreationListener, IHelpDeskUserGroupManager {

  private final UserGroupSearchEngine             searchEngine;
  private final AuthGroupMembersProvider          authGroupMembersProvider;
  /**
   * These fields stay null until init runs. Every delegating method needs init to have run first.
   */
  private BaseUserGroupManager                    manager;
  private HelpDeskUserGroupPersistence            persistence;
  /**
   * This records whether connectionCreated has already been called, for the case where it arrives
   * before init.
   */
  private boolean                                 connectionEstablished = false;

  /**
   * Create a new instance with the specified authentication group members provider.
   *
   * @param searchEngine the search engine used when updating search index, not null
   * @param authGroupMembersProvider the provider which enables access to the authentication group information, not
   *          null
   */
  public HelpDeskUserGroupManager( UserGroupSearchEngine searchEngine, AuthGroupMembersProvider authGroupMembersProvider ) {
    // Both collaborators are checked here, so init can pass them to the base manager without
    // further checks.
    if ( searchEngine == null ) {
      throw new IllegalArgumentException( "search engine must not be null" );
    }
    if ( authGroupMembersProvider == null ) {
      throw new IllegalArgumentException( "provider of auth group members must not be null" );
    }
    this.searchEngine = searchEngine;
    this.authGroupMembersProvider = authGroupMembersProvider;
  }

  /**
   * Initialize the group management
   *
   * @param groupTypes the group types which are supported
   * @param groupFields the group fields which are supported
   * @param associations the associated group type data
   * @param predefinedGroups the predefined groups
   */
  @SuppressWarnings("unchecked")
  public void init( List<GroupTypeDef> groupTypes, List<UserGroupField<Object>> groupFields,
                    List<FieldAndGroupTypeAssociation> associations,
                    List<PredefinedUserGroup> predefinedGroups ) throws IOException {
    // init may run only once. A second call throws and leaves the existing manager untouched.
    if ( manager != null ) {
      throw new IllegalStateException( "manager is already initialized" );
    }
    persistence = new HelpDeskUserGroupPersistence();
    // A connection may have been announced before init ran. The flag recorded it, so the new
    // persistence receives the factory here. Otherwise it would never be connected, because
    // connectionCreated does not fire again.
    if ( connectionEstablished ) {
      persistence.connectionCreated( ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class ) );
    }
    // The base manager gets the same persistence instance that received, or will receive, the
    // connection factory.
    manager = new BaseUserGroupManager( persistence, searchEngine, authGroupMembersProvider );
    manager.init( groupTypes, groupFields, associations, predefinedGroups );
  }

  @Override
  public void connectionCreated() {
    connectionEstablished = true;
    // Before init, persistence is still null. Only the flag is set then, and init hands the
    // factory over later. Either order of init and connectionCreated ends with the persistence
    // connected.
    if ( persistence != null ) {
      persistence.connectionCreated( ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class ) );
    }
  }

  /**
   * Create a new group. If the group already exists an error is thrown However there are no checks on the types or
   * permission (also the permissions are not stored using this method). This method is not transactional. If the
   * operation fails (db error) all or some data might be lost.
   *
   * @param groupName the name of the new group, not null, not empty
   * @param groupType the GroupType of the new group, not null
   * @param groupData values for fields associated with the group type,
   *          {@link com.inet.usersandgroups.api.group.AbstractUserGroupBackendField#validateValue(Object, List, UserAccount)}
   *          is not performed for the field values
   *
   * @return the ID of the new group
   */
  public GUID createGroup( String groupName, GroupType groupType, MutableUserGroupData groupData ) {
    // No parent group is given, so a resource's parent resource comes only from
    // RES_FIELD_PARENT_ID in groupData.
    return createGroup( null, groupName, groupType, groupData );
  }

  /**
   * Create a new group. If the group already exists an error is thrown However there are no checks on the types or
   * permission (also the permissions are not stored using this method). This method is not transactional. If the
   * operation fails (db error) all or some data might be lost.
   *
   * @param parentID the GUID of the parent group, null if it has no parent
   * @param groupName the name of the new group, not null, not empty
   * @param groupType the GroupType of the new group, not null
   * @param groupData values for fields associated with the group type,
   *          {@link com.inet.usersandgroups.api.group.AbstractUserGroupBackendField#validateValue(Object, List, UserAccount)}
   *          is not performed for the field values
   *
   * @return the ID of the new group
   */
  public GUID createGroup( @Nullable GUID parentID, String groupName, GroupType groupType, MutableUserGroupData groupData ) {

    boolean isResource = HDUsersAndGroups.RESOURCE.equals( groupType );

    if ( isResource && groupData != null ) {
      // Resource groups with data must carry working hours. A missing entry throws the same way as
      // an explicit null. The cast fails if the field holds another type.
      throwIfWeeklyWorkingHoursAreNullOrLessThanOneHour( (ResourceFieldWorkingHours.WorkingHours)groupData.get( HDUsersAndGroups.RES_FIELD_WORKING_HOURS ) );

      // RES_FIELD_ID is assigned only through createGroupForActiveResource, so a caller-supplied
      // value is rejected.
      if ( groupData.containsField( HDUsersAndGroups.RES_FIELD_ID ) ) {
        String format = "Resource group with name \"%s\" and type \"%s\" could not be created because field \"%s\" is already defined";
        String msg = String.format( format, groupName, groupType.getName(), HDUsersAndGroups.RES_FIELD_ID.getKey() );
        throw new IllegalArgumentException( msg );
      }

      Integer parentResID = (Integer)groupData.get( HDUsersAndGroups.RES_FIELD_PARENT_ID );
      // A parent resource counts only when it is set and differs from the field's default value. A
      // default value is treated like an absent one.
      boolean isSubRes = parentResID != null && !parentResID.equals( HDUsersAndGroups.RES_FIELD_PARENT_ID.getDefaultValue() );

      // A parent group was given but no explicit parent resource, so the parent resource is taken
      // from the parent group. An explicit non-default RES_FIELD_PARENT_ID wins over parentID. For
      // example, a value of 7 is kept as is, and no lookup is made.
      if ( parentID != null && !isSubRes ) {
        parentResID = persistence.findResourceByGroupIdOrThrow( parentID );
        // The put goes to the object returned by copy(), not to the groupData the caller passed
        // in.
        groupData = groupData.copy();
        groupData.put( HDUsersAndGroups.RES_FIELD_PARENT_ID, parentResID );
      }

    }

    GUID groupID = manager.createGroup( parentID, groupName, groupType, groupData );
    // The license count is reset only after the base manager returns. If creation throws, no reset
    // happens.
    HdLicenseObserver.resetLicenseCount();
    return groupID;
  }

  /**
   * Both failures raise a FieldValidationException with a localized message.
   * areLessThanOneHourPerWeek decides the lower bound.
   */
  private void throwIfWeeklyWorkingHoursAreNullOrLessThanOneHour( ResourceFieldWorkingHours.WorkingHours workingHours ) {
    if ( workingHours == null ) {
      throw new FieldValidationException(
      HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.group.resource.workinghours.emptyHint" ) );
    }

    if ( workingHours.areLessThanOneHourPerWeek() ) {
      throw new FieldValidationException(
      HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.group.resource.workinghours.error.lessthanonehour" ) );
    }
  }

  @Override
  public GUID createGroupForActiveResource( int resID, @Nullable GUID parentGroupID ) {
    // Every group created for an active resource gets this same fixed name. The resource is
    // identified by RES_FIELD_ID, not by the name.
    String groupName = "resource"; //$NON-NLS-1$
    MutableUserGroupData groupData = new MutableUserGroupData();
    groupData.put( HDUsersAndGroups.RES_FIELD_ID, resID );
    // This calls the base manager directly, so the working-hours and RES_FIELD_ID checks in
    // createGroup do not apply to groups made here.
    GUID groupID = manager.createGroup( parentGroupID, groupName, HDUsersAndGroups.RESOURCE, groupData );
    HdLicenseObserver.resetLicenseCount();
    return groupID;
  }

  /**
   * Update the parent of a group. If the group did not exist previously a dummy is created. This method is not
   * transactional. If the operation fails (db error) all or some data might be lost.
   *
   * @param groupID the GUID of the group whose parent will be updated, not null
   * @param parentID the GUID of the new parent group, might be null
   */
  public void setParentGroup( GUID groupID, GUID parentID ) {
    manager.setParentGroup( groupID, parentID );
  }

  /**
   * Delete a group. This method will also remove all membership. This method is not transactional. If the operation
   * fails (db error) all or some data might be lost.
   *
   * @param groupID the GUID of the group which will be deleted
   */
  public void deleteGroup( GUID groupID ) {
    manager.deleteGroup( groupID );
    // Deleting can change licensed counts, so the count is reset after each successful delete.
    HdLicenseObserver.resetLicenseCount();
  }

  /**
   * Update the group name.
   *
   * @param groupID the GUID of the group, not null
   * @param newGroupName new name of the group, not null, not empty
   */
  public void renameGroup( GUID groupID, String newGroupName ) {
    manager.renameGroup( groupID, newGroupName );
  }

  /**
   * Add a user to a group.
   *
   * @param userAccountID the GUID of the user, not null
   * @param groupID the GUID of the group, not null
   * @param membershipTypes the membership type which will be used to add access to the group
   */
  @Override
  public void addUserToGroup( GUID userAccountID, GUID groupID, MembershipType... membershipTypes ) {
    manager.addUserToGroup( userAccountID, groupID, membershipTypes );
    // Each membership change is followed by a license count reset. It is skipped if the base
    // manager throws.
    HdLicenseObserver.resetLicenseCount();
  }

  /**
   * Remove a user from a group.
   *
   * @param userAccountID the GUID of the user, not null
   * @param groupID the GUID of the group, not null
   * @param membershipTypes the membership types which will be removed from access to the group
   */
  public void removeUserFromGroup( GUID userAccountID, GUID groupID, MembershipType... membershipTypes ) {
    manager.removeUserFromGroup( userAccountID, groupID, membershipTypes );
    HdLicenseObserver.resetLicenseCount();
  }

  /**
   * Update the user group fields of a group. If a field is not transmitted (has no entry in the map) then it will not
   * be modified.
   *
   * @param groupID the GUID of the group which will be updated, not null
   * @param groupData the modified group data
   */
  public void updateGroupData( GUID groupID, MutableUserGroupData groupData ) {

    // Working hours are checked only when the field is in the map, since an absent field stays
    // unchanged. A present but null value still throws.
    if ( groupData != null
         && groupData.containsField( HDUsersAndGroups.RES_FIELD_WORKING_HOURS ) ) {
      ResourceFieldWorkingHours.WorkingHours workingHours = (ResourceFieldWorkingHours.WorkingHours)groupData.get( HDUsersAndGroups.RES_FIELD_WORKING_HOURS );

      throwIfWeeklyWorkingHoursAreNullOrLessThanOneHour( workingHours );

    }

    // Unlike membership and permission changes, a data update does not reset the license count.
    manager.updateGroupData( groupID, groupData );
  }

  /**
   * Updates group membership with all specified modifications requested from front-end. This method is not
   * transactional. If the operation fails (db error) all or some data might be lost.
   * <p>
   * Possible situation in usage of this method:<br>
   * <ul>
   * <li>A <b>new</b> user gets <b>registered as new member</b><br>
   * To fix this problem we need to remove AUTH membership from that user because if a <i>user has AUTH rights</i>,<br>
   * then he has <b>HOME</b> membership (at least not NULL) and we do <b>NOT</b> requires such moves.</li>
   * </ul>
   *
   * @param groupID the AbstractUserGroup GUID whose membership has to be updated, not null
   * @param membersToAdd the map which contains for each user the membership types which will be added to that user
   * @param membersToRemove the map which contains for each user the membership types which will be removed for that
   *          user
   * @throws NullPointerException if one of the parameters is <code>null</code>
   */
  public void updateGroupMembers( GUID groupID, Map<GUID, Set<MembershipType>> membersToAdd,
                                  Map<GUID, Set<MembershipType>> membersToRemove ) {
    manager.updateGroupMembers( groupID, membersToAdd, membersToRemove );
    HdLicenseObserver.resetLicenseCount();
  }

  /**
   * Update the membership of a user. This method will not change AUTH membership if no user encryption is used.This
   * method is not transactional. If the operation fails (db error) all or some data might be lost.
   *
   * @param userAccountID the GUID of the user, not null
   * @param groupsToAddUserTo the user group map which contains for each group the membership types which will be added
   *          to the user
   * @param groupsToRemoveUserFrom the user group map which contains for each group the membership types which will be
   *          removed from the user
   */
  public void updateUserGroupMembership( GUID userAccountID, Map<GUID, Set<MembershipType>> groupsToAddUserTo,
                                         Map<GUID, Set<MembershipType>> groupsToRemoveUserFrom ) {
    manager.updateUserGroupMembership( userAccountID, groupsToAddUserTo, groupsToRemoveUserFrom );
    HdLicenseObserver.resetLicenseCount();
  }

  /**
   * Update the permissions of a group. This method is not transactional. If the operation fails (db error) all or some
   * data might be lost.
   *
   * @param groupID the GUID of the group, not null
   * @param permissionsToAdd the permissions which will be added, not null
   * @param permissionsToRemove the permissions which will be removed, not null
   */
  public void updateGroupPermissions( GUID groupID, Set<Permission> permissionsToAdd,
                                      Set<Permission> permissionsToRemove ) {
    manager.updateGroupPermissions( groupID, permissionsToAdd, permissionsToRemove );
    HdLicenseObserver.resetLicenseCount();
  }

  /**
   * Remove the membership of a user. This method is used in case of the user is removed from the system. This method is
   * not transactional. If the operation fails (db error) all or some data might be lost.
   *
   * @param userAccountID the GUID of the user, not null
   */
  public void removeUserFromAllGroups( GUID userAccountID ) {
    manager.removeUserFromAllGroups( userAccountID );
    HdLicenseObserver.resetLicenseCount();
  }

  /**
   * @return the mapping of all group IDs with their displayable names
   */
  public Map<String, String> getAllGroupDisplayNames() {
    return manager.getAllGroupDisplayNames();
  }

  @Override
  public Set<UserGroupInfo> getAllGroups() {
    return manager.getAllGroups();
  }

  /**
   * @param groupType {@link GroupType} of user groups which should be determine
   * @return a set with groups of the specified type
   */
  public Set<UserGroupInfo> getGroups( GroupType groupType ) {
    return manager.getGroups( groupType );
  }

  /**
   * @param userAccountID the GUID of the User Account, not null
   * @return the groups the user belongs to
   */
  @Override
  public Set<UserGroupInfo> getGroupsForUser( GUID userAccountID ) {
    return manager.getGroupsForUser( userAccountID );
  }

  @Override
  public UserGroupInfo getGroup( GUID groupID ) {
    return manager.getGroup( groupID );
  }

  @Override
  public UserGroupInfo getGroup( String groupName, GroupType groupType ) {
    return manager.getGroup( groupName, groupType );
  }

  /**
   * @return a set containing the existing groups in the authentication service with currently assigned permissions
   */
  public Set<String> getNamesOfAuthGroupsWithPermissions() {
    return manager.getNamesOfAuthGroupsWithPermissions();
  }

  /**
   * Register an event listener
   *
   * @param listener listener to register
   */
  public void registerListener( UserGroupEventListener listener ) {
    manager.registerListener( listener );
  }

  /**
   * Unregister an event listener.
   *
   * @param listener listener to remove
   */
  public void unregisterListener( UserGroupEventListener listener ) {
    manager.unregisterListener( listener );
  }

  /**
   * Return all supported group fields.
   *
   * @return list of {@link UserGroupField}
   */
  public List<UserGroupField<?>> getAllFields() {
    return manager.getAllFields();
  }

  public UserGroupField<Object> getField( String fieldKey ) {
    return manager.getField( fieldKey );
  }

  public SearchResult<GUID> search( String phrase, List<SearchExpression> additionalExpressions,
                                    List<SearchExpression> boostingExpressions, int maxResults, SearchID searchID ) {
    return manager.search( phrase, additionalExpressions, boostingExpressions, maxResults, searchID );
  }

  @Override
  public IndexSearchEngine<GUID> getSearchEngine() {
    return manager.getSearchEngine();
  }

  @Override
  public UserGroupInfo getUserGroupInfoForResourceId( int resourceId ) {
    // This is a linear scan over all resource groups. It returns the first group whose
    // RES_FIELD_ID matches, or null if none does.
    Set<UserGroupInfo> resourceGroups = getGroups( HDUsersAndGroups.RESOURCE );
    for ( UserGroupInfo userGroupInfo : resourceGroups ) {
      Integer groupResourceId = (Integer)userGroupInfo.getValue( HDUsersAndGroups.RES_FIELD_ID );
      // The null check must come first. The comparison unboxes groupResourceId, and a null value
      // would throw a NullPointerException.
      if ( groupResourceId != null && groupResourceId == resourceId ) {
        return userGroupInfo;
      }
    }
    return null;
  }

  @Override
  public void deleteResourceAndMoveTickets( GUID resGroupToDeleteID, GUID ticketTargetResGroupID ) {

    // This validates existence and resource type for both IDs before anything is changed.
    Function<GUID, UserGroupInfo> getResGroupOrThrow = ( GUID groupID ) -> {
      UserGroupInfo group = getGroup( groupID );
      if ( group == null ) {
        throw new IllegalArgumentException( UsersAndGroups.MSG.getMsg( "error.groupDoesNotExist", groupID ) );
      }

      if ( !HDUsersAndGroups.RESOURCE.equals( group.getType() ) ) {
        throw new IllegalArgumentException( String.format( "Group with ID \"%s\" is not of a type resource.",
                                                           groupID ) );
      }

      return group;
    };

    // A logged-in user is required because the ticket move is recorded against this account.
    // Without one, the method stops before any group is resolved.
    UserAccount responsibleUser = UserManager.getInstance().getCurrentUserAccount();

    if ( responsibleUser == null ) {
      throw new IllegalStateException( "required logged-in user" );
    }

    // Both groups are resolved before the move starts, so an invalid ID never leaves tickets half
    // moved. The int cast unboxes, so a null RES_FIELD_ID throws a NullPointerException.
    int ticketSourceResource = (int)getResGroupOrThrow.apply( resGroupToDeleteID )
                                                      .getValue( HDUsersAndGroups.RES_FIELD_ID );
    int ticketTargetResource = (int)getResGroupOrThrow.apply( ticketTargetResGroupID )
                                                      .getValue( HDUsersAndGroups.RES_FIELD_ID );

    try {
      // Tickets are moved and memberships removed first, and the group is deleted afterwards. The
      // tickets have a target before their resource disappears. If this step throws, the group
      // stays.
      persistence.moveTicketsAndRemoveResourceMemberships( ticketSourceResource,
                                                           ticketTargetResource,
                                                           responsibleUser );
      // deleteGroup also resets the license count.
      deleteGroup( resGroupToDeleteID );

    } catch ( SQLException ex ) {
      // The SQLException is logged, then rethrown as the unchecked PersistenceException.
      HDLogger.error( ex );
      throw new PersistenceException( ex );
    }
  }
}
