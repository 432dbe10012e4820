// Stand-in for the platform's AdHocFile, written from the program's calls; not the maker's code.
package com.inet.adhoc.server.cache.intf;

/**
 * AdHocFile.
 */
public class AdHocFile {
}
