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

    private String description;

    private int userId;

    private String accountType;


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

    /**
     * Initializes an entry of the user search.
     *
     * @param guid unique indentification
     * @param displayName the users human friendly name
     * @param description the second line of the search result
     * @param userId the help desk ID of the user
     * @param accountType the account type, or "locked" / "inactive"
     */
    public UserEntry( String guid, String displayName, String description, int userId, String accountType )
    {
        this.guid = guid;
        this.displayName = displayName;
        this.description = description;
        this.userId = userId;
        this.accountType = accountType;
    }
}
