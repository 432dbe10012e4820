// Stand-in for the platform's IUserStore, written from the program's calls; not the maker's code.
package com.inet.adhoc.server.cache.intf;

/**
 * IUserStore.
 */
public interface IUserStore {
}
