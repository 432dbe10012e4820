package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.annotations.JsonData;

/**
 * Hold information about a user group
 *
 */
@JsonData
public class UserGroup
{
    
    /**
     * Null until setGroupPrefix is called; the setter stores the value as given, without checks.
     */
    private String groupPrefix;

    /**
     * @return the groupPrefix
     */
    public String getGroupPrefix()
    {
        return groupPrefix;
    }

    /**
     * @param groupPrefix the groupPrefix to set
     */
    public void setGroupPrefix( String groupPrefix )
    {
        this.groupPrefix = groupPrefix;
    }

}
