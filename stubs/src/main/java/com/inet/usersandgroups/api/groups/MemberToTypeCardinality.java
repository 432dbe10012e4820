// Stand-in for the platform's count of membership types a member may have, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.groups;

/**
 * How many membership types a member of a group may have.
 */
public enum MemberToTypeCardinality {
    /** none or any */
    Any,
    /** exactly one */
    One
}
