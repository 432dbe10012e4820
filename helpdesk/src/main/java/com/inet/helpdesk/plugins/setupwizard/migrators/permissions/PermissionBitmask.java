package com.inet.helpdesk.plugins.setupwizard.migrators.permissions;

/**
 * The old permissions of a user as one int, one bit a permission (see {@link PermissionBitmask2}).
 *
 * @param value the bits
 */
record PermissionBitmask( int value ) {
}
