package com.inet.helpdesk.plugins.setupwizard.migrators.permissions;

import com.inet.permissions.Permission;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility for finding the common permissions of a list of permission bit masks.<br>
 * Because this operation is used in a migration context, permissions stored in the bit masks are assumed to still be
 * existent.
 */
class CommonPermissionsFinder {

  private PermissionBitmask2 bitmaskUtils;


  /**
   * Constructs a new helper instance that finds common permissions.
   *
   * @param bitmaskUtils bit mask utils to use, must not be {@code null}
   * @throws IllegalArgumentException if {@code bitmaskUtils} is {@code null}
   */
  public CommonPermissionsFinder( PermissionBitmask2 bitmaskUtils ) {
    // Checked here so a missing dependency fails at construction rather than on the first lookup.
    if (bitmaskUtils == null) {
      throw new IllegalArgumentException( "permissions bitmask utils must not be null" );
    }

    this.bitmaskUtils = bitmaskUtils;
  }


  /**
   * Finds the common permissions of the given list of permission bit masks.<br>
   * This method will return a mutable list.
   *
   * @param bitmasks list of bitmasks, possibly empty, must not be {@code null}
   * @return list of permissions that all given bitmasks have in common, possibly empty, never {@code null}
   */
  public List<Permission> findCommonPermissions( List<PermissionBitmask> bitmasks ) {
    if (bitmasks == null) {
      throw new IllegalArgumentException( "given list must not be null" );
    } else if (bitmasks.contains( null )) {
      throw new IllegalArgumentException( "given list must not contain null elements" );
    } else if (bitmasks.isEmpty()) {
      return new ArrayList<>();
    }

    List<Permission> commonPermissions = null;
    for (PermissionBitmask bitmask : bitmasks) {
      List<Permission> permissions = bitmaskUtils.toPermissions( bitmask );

      if (commonPermissions == null) {
        // The first list from toPermissions is narrowed in place and returned, so it must be a
        // fresh mutable list. The result keeps that list's order.
        commonPermissions = permissions;
      } else {
        // Keeps only permissions found in every bitmask so far, so one bitmask with no permissions
        // empties the result.
        commonPermissions.retainAll( permissions );
      }
    }

    return commonPermissions;
  }
}
