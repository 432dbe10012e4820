// Stand-in for the platform's permissions of a URL, written from the program's calls; not the maker's code.
package com.inet.permissions.url;

import java.util.LinkedHashMap;
import java.util.Map;

import com.inet.id.GUID;

/**
 * The permissions that users and groups have on a location (file or folder URL).
 */
public class PermissionUrlObject {

    private final Map<GUID, Integer> rolePermissions = new LinkedHashMap<>();

    /**
     * @param roleID the ID of a user or group
     * @param permission the permission bits (1 = read)
     */
    public void addRolePermission( GUID roleID, int permission ) {
        rolePermissions.merge( roleID, permission, ( a, b ) -> a | b );
    }

    /**
     * @return the permission bits by user or group
     */
    public Map<GUID, Integer> getRolePermissions() {
        return rolePermissions;
    }
}
