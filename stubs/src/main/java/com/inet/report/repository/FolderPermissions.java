// Stand-in for the platform's report repository, written from the program's calls; not the maker's code.
package com.inet.report.repository;

import java.util.ArrayList;
import java.util.List;

/**
 * The permissions of a folder of the report repository.
 */
public class FolderPermissions {

    private final List<Object[]> entries = new ArrayList<>();

    /**
     * @param permission the kind of access
     * @param id the id of a user or group
     * @param granted true to grant, false to deny
     */
    public void addPermission( int permission, Object id, boolean granted ) {
        entries.add( new Object[] { Integer.valueOf( permission ), id, Boolean.valueOf( granted ) } );
    }

    /**
     * @return the entries: kind of access, id, granted
     */
    public List<Object[]> getEntries() {
        return entries;
    }
}
