// Stand-in for the platform's help provider of the configuration, written from the program's calls; not the maker's code.
package com.inet.plugin.help;

import com.inet.permissions.Permission;

/**
 * Help provider of configuration pages.
 */
public abstract class ConfigHelpProvider extends HelpProviderImpl {

    /**
     * Creates a provider.
     * @param key the key of the help
     * @param helpID the id of the help page
     * @param permissions the permissions that the reader needs
     */
    public ConfigHelpProvider( String key, int helpID, Permission... permissions ) {
        super( key, helpID, permissions );
    }
}
