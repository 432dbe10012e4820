/*
 * Manages help desk user groups by handing storage, search and membership work to a
 * BaseUserGroupManager created in init. Around that delegate it adds resource-specific rules:
 * working-hours validation, automatic resource and parent-resource ids, and cleanup of resource
 * references in categories, user classes, escalations, mail accounts and the ticket resource
 * default. Calls that change groups, membership or permissions reset the license count afterwards.
 * The supporters and enduser groups are returned wrapped. init must run before any delegating
 * method, because the delegate and persistence stay null until then; connectionCreated may arrive
 * before or after init.
 */
package com.inet.helpdesk.usersandgroups.groups;

import com.inet.config.ConfigurationManager;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.error.PersistenceException;
import com.inet.fieldsettings.api.model.GenericFieldSetting;
import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.config.EmailAccountList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionCreationListener;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.ticketfieldsettings.TicketFieldSettingsManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserClassManager;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserClassVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.mail.reader.EmailReader_Main;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldWorkingHours.WorkingHours;
import com.inet.helpdesk.usersandgroups.groups.model.HelpDeskWrappedUserGroupInfo;
import com.inet.helpdesk.usersandgroups.groups.persistence.HelpDeskUserGroupPersistence;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchResult;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.command.TokenMatcher;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.UsersAndGroups;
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
import com.inet.usersandgroups.api.groups.search.UserGroupSearchDataCache;
import com.inet.usersandgroups.api.groups.search.UserGroupSearchEngine;
import com.inet.usersandgroups.api.user.AuthGroupMembersProvider;
import com.inet.usersandgroups.api.user.BinaryDataKey;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import srv.HdLicenseObserver;

/**
 * Common {@link UserGroupManager} implementation for the Help Desk products
 */
public class HelpDeskUserGroupManager extends UserGroupManager implements ConnectionCreationListener, IHelpDeskUserGroupManager {

  /**
   * Handed to the BaseUserGroupManager in init; the constructor guarantees it is non-null.
   */
  private final UserGroupSearchEngine searchEngine;

  private final AuthGroupMembersProvider authGroupMembersProvider;

  /**
   * Null until init runs, so a non-null value also marks the instance as initialized; nearly every
   * public method dereferences it.
   */
  private BaseUserGroupManager manager;

  /**
   * Created in init before the delegate, because the delegate is built on top of it; it gets the
   * connection either in init or in connectionCreated.
   */
  private HelpDeskUserGroupPersistence persistence;

  /**
   * Remembers that connectionCreated already ran, so that init can pass the connection to a
   * persistence created later.
   */
  private boolean connectionEstablished = false;

  /**
   * Creates a new instance of {@link HelpDeskUserGroupManager}.
   * 
   * @param searchEngine The search engine to use for this instance; Must not be <code>null</code>
   * @param authGroupMembersProvider A provider of the members of auth groups. Must not be <code>null</code>.
   */
  public HelpDeskUserGroupManager( UserGroupSearchEngine searchEngine, AuthGroupMembersProvider authGroupMembersProvider ) {
    // Both arguments are checked here because they are only used later, when init builds the
    // delegate, where a null would fail much further from its cause.
    if (searchEngine == null) {
      throw new IllegalArgumentException("search engine must not be null");
    }
    if (authGroupMembersProvider == null) {
      throw new IllegalArgumentException("provider of auth group members must not be null");
    }
    this.searchEngine = searchEngine;
    this.authGroupMembersProvider = authGroupMembersProvider;
  }

  /**
   * @return the group manager, which the {@link HelpDeskUserGroupManagerFactory} creates as this class
   */
  public static HelpDeskUserGroupManager getInstance() {
    // The cast throws ClassCastException if the registered UserGroupManager instance is of another
    // class.
    return (HelpDeskUserGroupManager)UserGroupManager.getInstance();
  }

  /**
   * Initializes this manager.
   * 
   * @throws IllegalStateException If this instance has already been initialized
   */
  public void init( List<GroupTypeDef> groupTypes,
                    List<UserGroupField<Object>> groupFields,
                    List<PredefinedUserGroup> predefinedGroups ) throws IOException {
    // A second init would replace the delegate and persistence, and with them all group state held
    // so far, so it is refused.
    if (manager != null) {
      throw new IllegalStateException("manager is already initialized");
    }

    this.persistence = new HelpDeskUserGroupPersistence();
    // Covers the case where the connection came first: connectionCreated then found persistence
    // still null and only set the flag, so init forwards the connection here.
    if (connectionEstablished) {
      // The connection may have been created before init was called, in that case we should notify the persistence
      // about this.
      persistence.connectionCreated(ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class));
    }

    // Anonymous subclass whose only change is the search data cache, so group search runs on
    // HelpDeskUserGroupSearchDataCache instead of the base cache.
    manager = new BaseUserGroupManager(persistence, searchEngine, authGroupMembersProvider) {

      @Override
      protected UserGroupSearchDataCache createSearchDataCache( Map<GUID, UserGroupInfo> groupInfoCache, List<UserGroupField<Object>> userGroupFields ) {
        return new HelpDeskUserGroupSearchDataCache(groupInfoCache, userGroupFields);
      }
    };
    // Runs last, after persistence has its connection if one exists, so the delegate starts with a
    // fully prepared persistence.
    manager.init(groupTypes, groupFields, predefinedGroups);
  }

  @Override
  public void connectionCreated() {
    // If init is not finished yet, 'persistence' is not initialized with the connection here;
    // the init method will do that then automatically.
    this.connectionEstablished = true;
    // Persistence is null while init has not run; the flag set just above lets init catch up then.
    // Either order results in exactly one forwarding of the connection.
    if (persistence != null) {
      persistence.connectionCreated(ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class));
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public GUID createGroup( String groupName, GroupType groupType, MutableUserGroupData groupData ) {
    // A null parent creates the group at top level.
    return createGroup(null, groupName, groupType, groupData);
  }

  /**
   * Creates a new group below the given parent group.
   */
  public GUID createGroup( @Nullable GUID parentID, String groupName, GroupType groupType, MutableUserGroupData groupData ) {
    // create resource
    boolean isResource = HDUsersAndGroups.RESOURCE.equals(groupType);
    // Resource rules apply only when the type is RESOURCE and data is given; a resource created
    // with null data reaches the delegate without the working-hours check.
    if (isResource && groupData != null) {
      // Missing or too-short working hours abort creation before anything is stored.
      throwIfWeeklyWorkingHoursAreNullOrLessThanOneHour(groupData.get(HDUsersAndGroups.RES_FIELD_WORKING_HOURS));

      // The resource id is set automatically:
      if (groupData.containsField(HDUsersAndGroups.RES_FIELD_ID)) {
        // The resource id is assigned automatically, so a caller-supplied RES_FIELD_ID is rejected
        // rather than silently overwritten.
        String format = "Resource group with name \"%s\" and type \"%s\" could not be created because field \"%s\" is already defined";
        String msg = String.format(format, groupName, groupType.getName(), HDUsersAndGroups.RES_FIELD_ID.getKey());
        throw new IllegalArgumentException(msg);
      }
      Integer parentResID = groupData.get(HDUsersAndGroups.RES_FIELD_PARENT_ID);
      // A parent resource id counts as explicit only if it is set and differs from the field
      // default; an explicit value wins over the parent group.
      boolean isSubRes = parentResID != null && !parentResID.equals(HDUsersAndGroups.RES_FIELD_PARENT_ID.getDefaultValue());
      if (parentID != null && !isSubRes) {
        // Example: parentID points at a resource group whose resource id is 7 and the data carries
        // only the default parent id; the lookup yields 7, and the new group is stored with parent
        // resource 7.
        parentResID = persistence.findResourceByGroupIdOrThrow(parentID);
        // The data is copied before the put, so the caller's object keeps its original values.
        groupData = groupData.copy();
        groupData.put(HDUsersAndGroups.RES_FIELD_PARENT_ID, parentResID);
      }
    }

    GUID groupID = manager.createGroup(parentID, groupName, groupType, groupData);
    // Creating a group can change what the license counts, so the cached count is reset after
    // every successful creation.
    HdLicenseObserver.resetLicenseCount();
    return groupID;
  }

  /**
   * Throws an exception if the weekly work hours is null or less than one hour per week.
   * 
   * @param workingHours the working hours defined for the resource
   * @throws FieldValidationException if the working hours is null, or the total time is less than an hour per week; See
   *           {@link WorkingHours#areLessThanOneHourPerWeek()}
   */
  private void throwIfWeeklyWorkingHoursAreNullOrLessThanOneHour(WorkingHours workingHours) {
    // Null is rejected with a localized message, so a resource can never be saved without working
    // hours.
    if (workingHours == null) {
      throw new FieldValidationException(HDFieldDisplayNameProvider.MSG.getMsg("usersandgroupsmanager.fieldPanelDefinition.group.resource.workinghours.emptyHint"));
    }

    // The threshold itself lives in WorkingHours.areLessThanOneHourPerWeek; this method only turns
    // its answer into a localized FieldValidationException.
    if (workingHours.areLessThanOneHourPerWeek()) {
      throw new FieldValidationException(HDFieldDisplayNameProvider.MSG.getMsg("usersandgroupsmanager.fieldPanelDefinition.group.resource.workinghours.error.lessthanonehour"));
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public GUID createGroupForExistingResource( int resID, boolean deactivated, @Nullable GUID parentGroupID ) {
    // Groups for existing resources always get this fixed name; the data holds only the given
    // resource id.
    String groupName = "resource";
    MutableUserGroupData groupData = new MutableUserGroupData();
    groupData.put(HDUsersAndGroups.RES_FIELD_ID, resID);
    // Calls the delegate directly, so neither the working-hours check nor the RES_FIELD_ID
    // rejection of createGroup applies here.
    GUID groupID = manager.createGroup(parentGroupID, groupName, HDUsersAndGroups.RESOURCE, groupData);
    if (deactivated) {
      // Deactivation is a second step after creation, and membership data is kept (false).
      manager.deactivateGroup(groupID, false);
    }
    HdLicenseObserver.resetLicenseCount();
    return groupID;
  }

  /**
   * Sets the parent group.
   * 
   * @param groupID the id of the group
   * @param parentID the id of the parent group to set
   */
  @Override
  public void setParentGroup( GUID groupID, GUID parentID ) {
    manager.setParentGroup(groupID, parentID);
  }

  @Override
  public void deleteGroup( GUID groupID ) {
    // check if we will delete a resource group that may be referenced as resource in HelpDesk
    UserGroupInfo group = getGroup(groupID);
    // The group must be read before the delegate deletes it, because its type and resource id are
    // needed for the cleanup.
    if (group != null && HDUsersAndGroups.RESOURCE.equals(group.getType())) {
      Integer resourceId = group.getValue(HDUsersAndGroups.RES_FIELD_ID);
      if (resourceId != null) {
        // Cleanup runs before deletion; if a cleanup step throws, the group is not deleted.
        removeResourceReferences(resourceId, groupID);
      }
    }
    manager.deleteGroup(groupID);
    HdLicenseObserver.resetLicenseCount();
  }

  public InputStream getBinaryData( GUID groupID, BinaryDataKey key ) {
    return manager.getBinaryData(groupID, key);
  }

  public void storeBinaryData( GUID groupID, BinaryDataKey key, InputStream in, int length ) {
    manager.storeBinaryData(groupID, key, in, length);
  }

  public void deleteBinaryData( GUID groupID, BinaryDataKey key ) {
    manager.deleteBinaryData(groupID, key);
  }

  /**
   * Removes remaining references of a deleted resource that exist outside the user management (eg. in ticket fields).
   * 
   * @param resourceId The id of the removed resource
   * @param resourceGroupId The id of the removed resource group
   */
  private void removeResourceReferences( int resourceId, GUID resourceGroupId ) {
    // Each step clears one kind of reference to the resource: categories, user classes, escalation
    // targets of other resources, mail accounts and the ticket field default.
    removeResourceFromCategories(resourceId);
    removeResourceFromUserClasses(resourceId);
    removeEscalationReferences(resourceId, resourceGroupId);
    removeResourceFromEmailAccounts(resourceId);
    removeResourceFromTicketFieldDefault(resourceGroupId);
  }

  private void removeResourceFromCategories( int resourceId ) {
    CategoryManager categoryManager = CategoryManager.getInstance();
    try {
      for (CategoryVO category : categoryManager.getAll(false)) {
        // Category id 0 is skipped; each other category with this resource gets a new CategoryVO
        // with the same values except resource 0.
        if (category.getId() != 0 && category.getResourceID() == resourceId) {
          categoryManager.update(new CategoryVO(category.getId(), category.getDisplayValue(), category.getParentCategoryID(),
                                                0, category.isHidden(), category.isDeleted(), category.getAbsender()));
        }
      }
    } catch (SQLException ex) {
      // SQLException is checked, so it is rethrown as an unchecked PersistenceException to fit the
      // signature of deleteGroup.
      throw new PersistenceException(ex);
    }
  }

  private void removeResourceFromUserClasses( int resourceId ) {
    UserClassManager userClassManager = UserClassManager.getInstance();
    try {
      for (UserClassVO userClass : userClassManager.getAll(false)) {
        // Only user classes whose default authorisation resource is the deleted resource are
        // rewritten; their resource becomes 0 and all other values are copied.
        if (userClass.getDefaultAuthorisationResource() != resourceId) {
          continue;
        }

        userClassManager.update(new UserClassVO(userClass.getId(), userClass.getDisplayValue(), userClass.getSLAID(),
                                                0, userClass.isDeleted()));
      }
    } catch (SQLException ex) {
      throw new PersistenceException(ex);
    }
  }

  private void removeEscalationReferences( int resourceId, GUID resourceGroupId ) {
    // Deactivated groups are included, since they can still name the resource as escalation
    // target.
    Set<UserGroupInfo> allResourceGroups = getGroupsIncludingDeactivated(HDUsersAndGroups.RESOURCE);
    for (UserGroupInfo resourceGroup : allResourceGroups) {
      if (resourceGroup.getID().equals(resourceGroupId)) {
        // The group being deleted is skipped; its own data goes away with it.
        continue;
      }
      Integer escalationResourceId = resourceGroup.getValue(HDUsersAndGroups.RES_FIELD_ESC_RES_ID);
      if (escalationResourceId != null && escalationResourceId.intValue() == resourceId) {
        MutableUserGroupData groupData = new MutableUserGroupData();
        // Putting null clears the escalation resource; only this field is in the data, so other
        // fields of the group stay untouched.
        groupData.put(HDUsersAndGroups.RES_FIELD_ESC_RES_ID, null);
        // Goes through updateGroupData; the working-hours check there does not fire because this
        // data lacks that field.
        updateGroupData(resourceGroup.getID(), groupData);
      }
    }
  }

  private void removeResourceFromEmailAccounts( int resourceId ) {
    // Accounts are changed in place in the current list, and the list is written back as a string
    // only if at least one account pointed at the resource.
    EmailAccountList emailAccountList = (EmailAccountList)EmailReader_Main.MAIL_ACCOUNTS.get();
    boolean changed = false;
    for (EmailAccount account : emailAccountList) {
      if (account != null && account.getResID() == resourceId) {
        account.setResID(0);
        changed = true;
      }
    }
    if (changed) {
      ConfigurationManager.getInstance().getCurrent().put(HDConfigKeys.MAIL_ACCOUNTS.getKey(), emailAccountList.toString());
    }
  }

  private void removeResourceFromTicketFieldDefault( GUID resourceGroupId ) {
    // Nothing is done unless the ticket resource field currently defaults to exactly the deleted
    // group.
    GUID defaultResource = (GUID)Tickets.FIELD_RESOURCE_GUID.getDefaultValue();
    if (defaultResource == null || !defaultResource.equals(resourceGroupId)) {
      return;
    }
    TicketFieldSettingsManager manager = TicketFieldSettingsManager.getInstance();
    GenericFieldSetting setting = manager.getSetting(Tickets.FIELD_RESOURCE_GUID.getKey());
    if (setting == null) {
      return;
    }
    Map<String, String> properties = setting.toMap(manager);
    // The default selection is replaced by the JSON of a LocalizedKey built from two empty
    // strings, and then the whole property map is saved back.
    properties.put("fieldsettingsDefaultValueSelect", new Json().toJson(new LocalizedKey("", "")));
    manager.updateSetting(Tickets.FIELD_RESOURCE_GUID.getKey(), properties);
  }

  @Override
  public void deactivateGroup( GUID groupID, boolean removeMembershipData ) {
    // Deactivation changes which groups are active, so the license count is reset like after
    // creation and deletion.
    manager.deactivateGroup(groupID, removeMembershipData);
    HdLicenseObserver.resetLicenseCount();
  }

  public void reactivateGroup( GUID groupID ) {
    manager.reactivateGroup(groupID);
    HdLicenseObserver.resetLicenseCount();
  }

  public void reactivateGroup( GUID groupID, boolean includeDescendants ) {
    // Like the single-argument overload, with includeDescendants passed on to the delegate.
    manager.reactivateGroup(groupID, includeDescendants);
    HdLicenseObserver.resetLicenseCount();
  }

  /**
   * Returns <code>true</code> if the group has a descendant group that is deactivated.
   * 
   * @param groupID the id of the group
   * @return <code>true</code> if has deactivated descendant groups
   */
  @Override
  public boolean hasInactiveDescendants( GUID groupID ) {
    return manager.hasInactiveDescendants(groupID);
  }

  @Override
  public void renameGroup( GUID groupID, String newGroupName ) {
    manager.renameGroup(groupID, newGroupName);
  }

  public void addUserToGroup( GUID userAccountID, GUID groupID, MembershipType... membershipTypes ) {
    // Membership changes can affect licensing, so each one resets the license count.
    manager.addUserToGroup(userAccountID, groupID, membershipTypes);
    HdLicenseObserver.resetLicenseCount();
  }

  public void removeUserFromGroup( GUID userAccountID, GUID groupID, MembershipType... membershipTypes ) {
    manager.removeUserFromGroup(userAccountID, groupID, membershipTypes);
    HdLicenseObserver.resetLicenseCount();
  }

  @Override
  public void updateGroupData( GUID groupID, MutableUserGroupData groupData ) {
    // Working hours are checked only if the update contains that field; updates without it, such
    // as the escalation cleanup, skip the check. A present but null value is rejected.
    if (groupData != null && groupData.containsField(HDUsersAndGroups.RES_FIELD_WORKING_HOURS)) {
      WorkingHours workingHours = groupData.get(HDUsersAndGroups.RES_FIELD_WORKING_HOURS);
      throwIfWeeklyWorkingHoursAreNullOrLessThanOneHour(workingHours);
    }
    manager.updateGroupData(groupID, groupData);
  }

  public void updateGroupMembers( GUID groupID, Map<GUID, Set<MembershipType>> membersToAdd, Map<GUID, Set<MembershipType>> membersToRemove ) {
    // Bulk change of one group's members; the license count is reset once for the whole batch.
    manager.updateGroupMembers(groupID, membersToAdd, membersToRemove);
    HdLicenseObserver.resetLicenseCount();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void updateUserGroupMembership( GUID userAccountID, Map<GUID, Set<MembershipType>> groupsToAddUserTo, Map<GUID, Set<MembershipType>> groupsToRemoveUserFrom ) {
    // The mirror of updateGroupMembers, from one user's side across many groups; it also resets
    // the license count.
    manager.updateUserGroupMembership(userAccountID, groupsToAddUserTo, groupsToRemoveUserFrom);
    HdLicenseObserver.resetLicenseCount();
  }

  public void updateGroupPermissions( GUID groupID, Set<Permission> permissionsToAdd, Set<Permission> permissionsToRemove ) {
    manager.updateGroupPermissions(groupID, permissionsToAdd, permissionsToRemove);
    HdLicenseObserver.resetLicenseCount();
  }

  public void removeUserFromAllGroups( GUID userAccountID ) {
    manager.removeUserFromAllGroups(userAccountID);
    HdLicenseObserver.resetLicenseCount();
  }

  public Map<String, String> getAllGroupDisplayNames() {
    return manager.getAllGroupDisplayNames();
  }

  @Override
  public Set<UserGroupInfo> getAllGroups() {
    return wrapAllIfRequired(manager.getAllGroups());
  }

  @Override
  public Set<UserGroupInfo> getAllGroupsIncludingDeactivated() {
    return wrapAllIfRequired(manager.getAllGroupsIncludingDeactivated());
  }

  @Override
  public Set<UserGroupInfo> getGroups( GroupType groupType ) {
    return wrapAllIfRequired(manager.getGroups(groupType));
  }

  @Override
  public Set<UserGroupInfo> getGroupsIncludingDeactivated( GroupType groupType ) {
    return wrapAllIfRequired(manager.getGroupsIncludingDeactivated(groupType));
  }

  public Set<UserGroupInfo> getGroupsForUser( GUID userAccountID, boolean includeDeactivated, boolean includeInheritedMembership ) {
    // The supporters or enduser group is added to the set from the delegate, so the returned set
    // contains it even when the delegate does not list it.
    Set<UserGroupInfo> groups = manager.getGroupsForUser(userAccountID, includeDeactivated, includeInheritedMembership);

    // Supporters take precedence; a supporter is never also given the enduser group by this
    // method.
    if (HDUsersAndGroups.isSupporter(userAccountID, groups)) {
      groups.add(getGroup(HDUsersAndGroups.GROUPID_SUPPORTERS));
    } else if (manager.getGroup(HDUsersAndGroups.GROUPID_ENDUSER) == null) {
      // With no enduser group there is nothing to add, so the user's groups are returned unchanged
      // and only a warning is logged.
      HDLogger.warn("Group 'enduser' does not exist");
    } else {
      UserAccount userAccount = UserManager.getInstance().getUserAccount(userAccountID);
      // Unknown accounts and Temp accounts do not get the enduser group.
      if (userAccount != null && userAccount.getAccountType() != UserAccountType.Temp) {
        groups.add(getGroup(HDUsersAndGroups.GROUPID_ENDUSER));
      }
    }
    return groups;
  }

  @Override
  public UserGroupInfo getGroup( GUID groupID ) {
    return wrapUserGroupIfRequired(manager.getGroup(groupID));
  }

  /**
   * Wraps the {@link UserGroupInfo groups} of a set if required by {@link #wrapUserGroupIfRequired(UserGroupInfo)}
   * 
   * @param groups the groups to wrap if required
   * @return the groups with wrapped elements
   * @see #wrapUserGroupIfRequired(UserGroupInfo)
   */
  private Set<UserGroupInfo> wrapAllIfRequired( final Set<UserGroupInfo> groups ) {
    // The given set is changed in place and returned. Each predefined group is removed and
    // re-added as a wrapper, since a Set would keep the original if the wrapper compared equal to
    // it.
    Optional<UserGroupInfo> supporter = groups.stream().filter(ugroup -> ugroup.getID().equals(HDUsersAndGroups.GROUPID_SUPPORTERS)).findAny();
    if (supporter.isPresent()) {
      groups.remove(supporter.get());
      groups.add(wrapUserGroupIfRequired(supporter.get()));
    }

    Optional<UserGroupInfo> enduser = groups.stream().filter(ugroup -> ugroup.getID().equals(HDUsersAndGroups.GROUPID_ENDUSER)).findAny();
    if (enduser.isPresent()) {
      groups.remove(enduser.get());
      groups.add(wrapUserGroupIfRequired(enduser.get()));
    }

    return groups;
  }

  /**
   * Wraps an info object into a special object if required. This method checks if the group is a predefined group and
   * uses a special class for predefined groups.
   * 
   * @param group the info object to wrap if required; May be <code>null</code>
   * @return the group or an instance providing additional capabilities or <code>null</code>
   */
  private UserGroupInfo wrapUserGroupIfRequired( final UserGroupInfo group ) {
    // Null passes through, so getGroup returns null for an unknown id instead of throwing.
    if (group == null) {
      return null;
    }

    // Matched by id, not by name or type; only the supporters and enduser ids are wrapped, every
    // other group is returned as is.
    if (group.getID().equals(HDUsersAndGroups.GROUPID_SUPPORTERS)) {
      return HelpDeskWrappedUserGroupInfo.createForSupporterGroup(group);
    }

    if (group.getID().equals(HDUsersAndGroups.GROUPID_ENDUSER)) {
      return HelpDeskWrappedUserGroupInfo.createForEnduserGroup(group);
    }

    return group;
  }

  public UserGroupInfo getGroup( String groupName, GroupType groupType ) {
    // Same wrapping as the id lookup, so a predefined group looks the same whichever way it is
    // looked up.
    return wrapUserGroupIfRequired(manager.getGroup(groupName, groupType));
  }

  @Override
  public void registerListener( UserGroupEventListener listener ) {
    manager.registerListener(listener);
  }

  @Override
  public void unregisterListener( UserGroupEventListener listener ) {
    manager.unregisterListener(listener);
  }

  public List<UserGroupField<?>> getAllFields() {
    return manager.getAllFields();
  }

  public UserGroupField<Object> getField( String fieldKey ) {
    return manager.getField(fieldKey);
  }

  @Override
  public SearchResult<GUID> search( String phrase, List<SearchExpression> additionalExpressions, List<SearchExpression> boostingExpressions, int maxResults, SearchID searchID ) {
    // Plain delegation; any extra handling for help desk groups comes from the search data cache
    // chosen in init.
    return manager.search(phrase, additionalExpressions, boostingExpressions, maxResults, searchID);
  }

  public SearchResult<GUID> search( String phrase, List<SearchExpression> additionalExpressions, List<SearchExpression> boostingExpressions, int maxResults, SearchID searchID,
                                    @Nonnull Set<SearchTag> searchTags, @Nullable List<TokenMatcher<GUID>> tokenMatcher ) {
    return manager.search(phrase, additionalExpressions, boostingExpressions, maxResults, searchID, searchTags, tokenMatcher);
  }

  @Override
  public IndexSearchEngine<GUID> getSearchEngine() {
    return manager.getSearchEngine();
  }

  @Override
  public UserGroupInfo getUserGroupInfoForResourceId( int resourceId ) {
    // Linear scan over all resource groups, deactivated ones included; the first group with a
    // matching RES_FIELD_ID is returned, or null if none matches.
    Set<UserGroupInfo> resourceGroups = getGroupsIncludingDeactivated(HDUsersAndGroups.RESOURCE);
    for (UserGroupInfo userGroupInfo : resourceGroups) {
      Integer groupResourceId = userGroupInfo.getValue(HDUsersAndGroups.RES_FIELD_ID);
      if (groupResourceId != null && groupResourceId.intValue() == resourceId) {
        return userGroupInfo;
      }
    }
    return null;
  }

  @Override
  public void deactivateResourceAndMoveTickets( GUID resGroupToDeactivateID, GUID ticketTargetResGroupID ) {
    // Tickets move first, while the source group is still active; deactivation then also removes
    // membership data (true).
    moveTicketsBetweenResourceGroups(resGroupToDeactivateID, ticketTargetResGroupID);
    deactivateGroup(resGroupToDeactivateID, true);
  }

  @Override
  public void deleteResourceAndMoveTickets( GUID resGroupToDeleteID, GUID ticketTargetResGroupID ) {
    // Tickets move before deletion, and deleteGroup then clears the resource's remaining
    // references.
    moveTicketsBetweenResourceGroups(resGroupToDeleteID, ticketTargetResGroupID);
    deleteGroup(resGroupToDeleteID);
  }

  /**
   * Moves all tickets from the source resource group to the target resource group.
   *
   * @param resGroupSourceID the source resource group
   * @param ticketTargetResGroupID the target resource group
   */
  private void moveTicketsBetweenResourceGroups( GUID resGroupSourceID, GUID ticketTargetResGroupID ) {
    // Rejects an unknown id and any group that is not of type RESOURCE, each with its own
    // IllegalArgumentException.
    Function<GUID, UserGroupInfo> getResGroupOrThrow = groupID -> {
      UserGroupInfo group = getGroup(groupID);
      if (group == null) {
        throw new IllegalArgumentException(UsersAndGroups.MSG.getMsg("error.groupDoesNotExist", groupID));
      }
      if (!HDUsersAndGroups.RESOURCE.equals(group.getType())) {
        throw new IllegalArgumentException(String.format("Group with ID \"%s\" is not of a type resource.", groupID));
      }
      return group;
    };
    UserAccount responsibleUser = UserManager.getInstance().getCurrentUserAccount();
    // The current user is passed to persistence with the move, so the call fails without a
    // logged-in user.
    if (responsibleUser == null) {
      throw new IllegalStateException("required logged-in user");
    }
    // Both groups are checked and their resource ids read before any ticket is moved, so an
    // invalid target leaves the source's tickets untouched.
    int ticketSourceResource = getResGroupOrThrow.apply(resGroupSourceID).getValue(HDUsersAndGroups.RES_FIELD_ID);
    int ticketTargetResource = getResGroupOrThrow.apply(ticketTargetResGroupID).getValue(HDUsersAndGroups.RES_FIELD_ID);
    try {
      persistence.moveTicketsFromResourceAndItsSubResources(ticketSourceResource, ticketTargetResource, responsibleUser);
    } catch (Exception ex) {
      HDLogger.error(ex);
      // Every failure is logged, then rethrown as PersistenceException: one that already is one
      // unchanged, anything else wrapped.
      throw ex instanceof PersistenceException ? (PersistenceException)ex : new PersistenceException(ex);
    }
  }

  @Override
  public boolean resourceHasTickets( GUID resourceGroupID ) {
    UserGroupInfo group = getGroup(resourceGroupID);
    // A missing group, a group of another type or a resource group without RES_FIELD_ID all give
    // false without asking persistence.
    if (group != null && HDUsersAndGroups.RESOURCE.equals(group.getType())) {
      Integer resourceId = group.getValue(HDUsersAndGroups.RES_FIELD_ID);
      if (resourceId == null) {
        return false;
      }
      // Only in this case is the question passed on to persistence, using the group's resource id.
      return persistence.resourceAndSubResourcesHaveTickets(resourceId);
    }
    return false;
  }
}
