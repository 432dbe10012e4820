package com.inet.helpdesk.plugins.setupwizard.migrators.permissions;

import com.inet.id.GUID;

/**
 * A resource of the old database (row of <code>tblRessourcen</code>) with the id of its user group.
 *
 * @param id the resource id
 * @param name the resource name
 * @param groupId the id of the user group of the resource
 */
record Resource( int id, String name, GUID groupId ) {

    /**
     * @return the id of the user group of the resource
     */
    GUID getGroupId() {
        return groupId;
    }
}
