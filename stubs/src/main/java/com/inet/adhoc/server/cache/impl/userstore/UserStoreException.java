// Stand-in for the platform's UserStoreException, written from the program's calls; not the maker's code.
package com.inet.adhoc.server.cache.impl.userstore;

/**
 * UserStoreException.
 */
public class UserStoreException {
}
