// Stand-in for the platform's IUserStoreFactory, written from the program's calls; not the maker's code.
package com.inet.adhoc.server.cache.intf;

/**
 * IUserStoreFactory.
 */
public interface IUserStoreFactory {
}
