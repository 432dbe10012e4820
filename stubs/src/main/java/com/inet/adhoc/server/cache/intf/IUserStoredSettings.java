// Stand-in for the platform's IUserStoredSettings, written from the program's calls; not the maker's code.
package com.inet.adhoc.server.cache.intf;

/**
 * IUserStoredSettings.
 */
public interface IUserStoredSettings {
}
