// Stand-in for the platform's registry of system permissions, written from the program's calls; not the maker's code.
package com.inet.permissions;

/**
 * Registers the permissions that plugins bring.
 */
public class SystemPermissionManager {

    private SystemPermissionManager() {
    }

    /**
     * Registers a permission.
     * @param key the key
     * @param category the category
     * @param parentKey the key of the parent permission or null
     * @param sortId the position when listed
     * @param hidden whether it is hidden from the user interface
     * @param owner the class whose resources translate the permission
     * @return the permission
     */
    public static Permission add( String key, String category, String parentKey, int sortId, boolean hidden, Class<?> owner ) {
        return Permission.register( key, category, parentKey, sortId, hidden, owner );
    }

    /**
     * Registers a permission without category.
     * @param key the key
     * @param hidden whether it is hidden from the user interface
     * @param owner the class whose resources translate the permission
     * @return the permission
     */
    public static Permission add( String key, boolean hidden, Class<?> owner ) {
        return Permission.register( key, null, null, 0, hidden, owner );
    }
}
