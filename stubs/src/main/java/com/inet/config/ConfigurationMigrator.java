// Stand-in for the platform's configuration migrator, written from the program's calls; not the maker's code.
package com.inet.config;

/**
 * Brings the values of a configuration up to date.
 */
public interface ConfigurationMigrator {

    /**
     * Migrates the values of the configuration.
     * @param config the configuration
     */
    void migrate( Configuration config );
}
