// Stand-in for the platform's configuration manager implementation, written from the program's calls; not the maker's code.
package com.inet.config;

/**
 * The implementation of the {@link ConfigurationManager}; adds the check of configuration names.
 */
public class ConfigurationManagerImpl extends ConfigurationManager {

    /**
     * @param name a configuration name
     * @return true if the name can be a file name of a configuration
     */
    public static boolean isLegalName( String name ) {
        return name != null && !name.isEmpty() && name.length() <= 100 && name.matches( "[\\w .\\-]+" ) && !name.startsWith( "." );
    }
}
