// Stand-in for the platform's IPermissionAccess, written from the program's calls; not the maker's code.
package com.inet.adhoc.server.cache.intf;

/**
 * IPermissionAccess.
 */
public class IPermissionAccess {
}
