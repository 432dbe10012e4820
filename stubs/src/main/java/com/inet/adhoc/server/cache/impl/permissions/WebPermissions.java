// Stand-in for the platform's WebPermissions, written from the program's calls; not the maker's code.
package com.inet.adhoc.server.cache.impl.permissions;

/**
 * WebPermissions.
 */
public class WebPermissions {
}
