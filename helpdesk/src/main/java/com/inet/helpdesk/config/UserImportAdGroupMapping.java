package com.inet.helpdesk.config;

import java.util.Map;

import com.inet.annotations.JsonData;

/**
 * Maps an AD group of a user import to the resources whose members the imported users of the group become.
 */
@JsonData
public class UserImportAdGroupMapping {

    private String              group;

    private Map<String, String> resourceMemberships;

    /**
     * @return the name or distinguished name of the AD group
     */
    public String getGroup() {
        return group;
    }

    /**
     * @return the GUIDs of the resources with the type of the membership, "read" or "write"
     */
    public Map<String, String> getResourceMemberships() {
        return resourceMemberships;
    }
}
