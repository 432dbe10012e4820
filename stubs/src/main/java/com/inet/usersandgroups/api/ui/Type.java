// Stand-in for the platform's user-or-group kind, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.ui;

/**
 * Whether an entry is a user or a group.
 */
public enum Type {
    /** a user account */
    user,
    /** a user group */
    group
}
