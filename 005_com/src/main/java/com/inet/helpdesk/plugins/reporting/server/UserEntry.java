package com.inet.helpdesk.plugins.reporting.server;

import com.inet.annotations.JsonData;

/**
 * Simple encapsulation to prepare a response to {@link UserHandler}
 *
 */
@JsonData
public class UserEntry
{

    private String displayName;

    private String guid;

    private String icon;


    /**
     * Initializes an entry for the transportation.
     *
     * @param guid unique indentification
     * @param displayName the users human friendly name
     * @param icon the html address to the users icon
     */
    public UserEntry( String guid, String displayName, String icon )
    {
        this.guid = guid;
        this.displayName = displayName;
        this.icon = icon;
    }
}
