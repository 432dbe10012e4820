// Stand-in for the platform's help provider, written from the program's calls; not the maker's code.
package com.inet.plugin.help;

import javax.annotation.Nonnull;

import com.inet.permissions.Permission;

/**
 * Provides the help pages of a plugin. The plugins subclass it, often anonymously.
 */
public abstract class HelpProviderImpl {

    private final String       key;

    private final int          helpID;

    private final boolean      inTableOfContents;

    private final Permission[] permissions;

    /**
     * Creates a provider.
     * @param key the key of the help
     * @param helpID the id of the help page
     * @param permissions the permissions that the reader needs, or null
     */
    public HelpProviderImpl( String key, int helpID, Permission... permissions ) {
        this( key, helpID, true, permissions );
    }

    /**
     * Creates a provider.
     * @param key the key of the help
     * @param helpID the id of the help page
     * @param inTableOfContents whether the pages show in the table of contents
     * @param permissions the permissions that the reader needs, or null
     */
    public HelpProviderImpl( String key, int helpID, boolean inTableOfContents, Permission... permissions ) {
        this.key = key;
        this.helpID = helpID;
        this.inTableOfContents = inTableOfContents;
        this.permissions = permissions == null ? new Permission[0] : permissions;
    }

    /**
     * @return the key of the help
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the permissions that the reader needs
     */
    public Permission[] getPermissions() {
        return permissions.clone();
    }

    /**
     * @param helpPage a help page
     * @return true if the page is shown
     */
    public boolean isVisible( @Nonnull HelpPage helpPage ) {
        return true;
    }
}
