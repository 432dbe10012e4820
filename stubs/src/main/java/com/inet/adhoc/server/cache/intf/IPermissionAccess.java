// Stand-in for the platform's ad hoc reporting, written from the program's calls; not the maker's code.
package com.inet.adhoc.server.cache.intf;

/**
 * The permissions of a folder of a layout store.
 */
public interface IPermissionAccess {
}
