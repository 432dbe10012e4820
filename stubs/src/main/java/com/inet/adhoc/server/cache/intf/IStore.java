// Stand-in for the platform's IStore, written from the program's calls; not the maker's code.
package com.inet.adhoc.server.cache.intf;

/**
 * IStore.
 */
public interface IStore {
}
