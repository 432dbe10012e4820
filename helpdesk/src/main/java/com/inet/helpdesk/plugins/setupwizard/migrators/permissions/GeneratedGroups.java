package com.inet.helpdesk.plugins.setupwizard.migrators.permissions;

import java.util.List;

/**
 * Data TO that represents the generated group hierarchy.<br>
 */
class GeneratedGroups {

  /**
   * Its member list stays empty in the factory, because every user belongs to All users.
   */
  private GroupDefinition allUsers;


  private GroupDefinition administrators;


  /**
   * Set even when no user is a dispatcher; then it holds only the DISPATCHER permission and no
   * members.
   */
  private GroupDefinition dispatchers;


  /**
   * Holds only resources whose users all have migration rows and share at least one permission
   * beyond the excluded ones.
   */
  private List<GroupDefinition> resources;


  /**
   * Named Group-N with the numbers zero padded; empty when no uncovered permissions remained.
   */
  private List<GroupDefinition> groups;


  /**
   * Sets the group for all users.
   *
   * @param allUsers group for all users, must not be {@code null}
   */
  public void setAllUsers( GroupDefinition allUsers ) {
    this.allUsers = allUsers;
  }


  /**
   * Sets the group for administrators.
   *
   * @param administrators group for administrators, must not be {@code null}
   */
  public void setAdministrators( GroupDefinition administrators ) {
    this.administrators = administrators;
  }


  /**
   * Sets the group for dispatchers.
   *
   * @param dispatchers group for dispatchers, must not be {@code null} but may be empty
   */
  public void setDispatchers( GroupDefinition dispatchers ) {
    this.dispatchers = dispatchers;
  }


  /**
   * Sets groups for resources.
   *
   * @param resources list of groups for specific resources, must not be {@code null} but may be empty
   */
  public void setResources( List<GroupDefinition> resources ) {
    // Stores the given list itself, not a copy, so later changes by the caller show through the
    // getter.
    this.resources = resources;
  }


  /**
   * Sets custom user groups.
   *
   * @param groups list of custom user groups, must not be {@code null} but may be empty
   */
  public void setGroups( List<GroupDefinition> groups ) {
    this.groups = groups;
  }


  /**
   * Gets the group for all registered users.
   *
   * @return group of all users, never {@code null}
   */
  public GroupDefinition getAllUsers() {
    return allUsers;
  }


  /**
   * Gets the group for administrators.
   *
   * @return group for administrators, never {@code null}
   */
  public GroupDefinition getAdministrators() {
    return administrators;
  }


  /**
   * Gets the group for dispatchers.
   *
   * @return group for dispatchers, possibly empty, never {@code null}
   */
  public GroupDefinition getDispatchers() {
    return dispatchers;
  }


  /**
   * Gets the groups for resources.<br>
   * Resource groups must avoid the following permissions:
   *
   * <ul>
   * <li>all permissions of its parent groups</li>
   * <li>{@link HdPermissions#DISPATCHER DISPATCHER}</li>
   * <li>{@link HdPermissions#TICKET_RESOURCES_READ TICKET_RESOURCES_READ}</li>
   * <li>{@link HdPermissions#TICKET_RESOURCES_READ_WRITE TICKET_RESOURCES_READ_WRITE}</li>
   * </ul>
   *
   * @return list of resource groups, possibly empty, never {@code null}
   */
  public List<GroupDefinition> getResources() {
    return resources;
  }


  /**
   * Gets the generated custom user groups.
   *
   * @return list of custom user groups, possibly empty, never {@code null}
   */
  public List<GroupDefinition> getGroups() {
    return groups;
  }
}
