// Stand-in for the platform's description of a permission for the user interface, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.ui.fields;

/**
 * A permission as the permission field shows it.
 */
public class PermissionDescription {

    private final String key;

    private final String displayName;

    /**
     * @param key the key of the permission
     * @param displayName the name to show
     */
    public PermissionDescription( String key, String displayName ) {
        this.key = key;
        this.displayName = displayName;
    }

    /**
     * @return the key of the permission
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the name to show
     */
    public String getDisplayName() {
        return displayName;
    }
}
