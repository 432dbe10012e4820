/*
 * Pairs a user id with that user's old permission bitmask as read by the migration DAO; neither
 * field is reassigned after construction, so both getters return non-null values.
 */
package com.inet.helpdesk.plugins.setupwizard.migrators.permissions;

import com.inet.id.GUID;

/**
 * Represents a temporary entry of the
 * table <code>tblTempMigrationData</code>
 *
 */
class UserPermissionEntry {

  private GUID userId;
  private PermissionBitmask permissions;

  /**
   * Rejects a null argument with IllegalArgumentException.
   */
  public UserPermissionEntry(GUID userId, PermissionBitmask permissions) {

    if( userId == null) {
      throw new IllegalArgumentException("userId must not be null");
    }
    if( permissions == null) {
      throw new IllegalArgumentException("permissions bitmask must not be null");
    }

    this.userId = userId;
    this.permissions = permissions;
  }

  public GUID getUserId() {
    return this.userId;
  }

  public PermissionBitmask getPermissions() {
    return this.permissions;
  }
}
