// Stand-in for the platform's Cache, written from the program's calls; not the maker's code.
package com.inet.report.cache;

/**
 * Cache.
 */
public class Cache {
}
