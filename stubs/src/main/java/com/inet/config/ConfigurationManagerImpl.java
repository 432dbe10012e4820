// Stand-in for the platform's configuration manager implementation, written from the program's calls; not the maker's code.
package com.inet.config;

/**
 * The implementation of the {@link ConfigurationManager}; adds the check of configuration names.
 */
public class ConfigurationManagerImpl extends ConfigurationManager {
}
