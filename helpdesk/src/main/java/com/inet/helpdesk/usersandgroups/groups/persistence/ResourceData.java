package com.inet.helpdesk.usersandgroups.groups.persistence;

import com.inet.usersandgroups.api.groups.MutableUserGroupData;

/**
 * The name and the field values of a resource as tblRessourcen holds them.
 */
public class ResourceData {

    private final String               name;

    private final MutableUserGroupData data;

    /**
     * @param name the name of the resource
     * @param data the field values of the resource
     */
    public ResourceData( String name, MutableUserGroupData data ) {
        this.name = name;
        this.data = data;
    }

    /**
     * @return the name of the resource
     */
    public String getName() {
        return name;
    }

    /**
     * @return the field values of the resource
     */
    public MutableUserGroupData getData() {
        return data;
    }
}
