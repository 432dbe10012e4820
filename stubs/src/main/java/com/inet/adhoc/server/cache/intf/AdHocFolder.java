// Stand-in for the platform's AdHocFolder, written from the program's calls; not the maker's code.
package com.inet.adhoc.server.cache.intf;

/**
 * AdHocFolder.
 */
public interface AdHocFolder {
}
