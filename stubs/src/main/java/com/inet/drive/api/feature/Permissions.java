// Stand-in for the platform's drive permissions feature, written from the program's calls; not the maker's code.
package com.inet.drive.api.feature;

import java.util.Set;

import com.inet.id.GUID;

/**
 * The permissions of users and groups on a drive entry; they hold for all it holds.
 */
public interface Permissions {

    /** May read. */
    Permission VIEWER_PERMISSION = new Permission( "VIEWER", true );

    /** May change. */
    Permission EDITOR_PERMISSION = new Permission( "EDITOR", true );

    /**
     * @param id the user or group
     * @param isGroup true for a group
     * @param permissions the permissions to add
     */
    void addPermissions( GUID id, boolean isGroup, Permission... permissions );

    /**
     * @param id the user or group
     * @return the permissions given on this entry
     */
    Set<Permission> getPermissions( GUID id );
}
