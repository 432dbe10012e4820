package com.inet.helpdesk.plugins.reporting.server;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * The details of a user: the id, the numeric id and the display name; all null if no such user exists.
 */
@JsonData
public class UserDetailsResponseData {

    private GUID guid;
    private Integer hduid;
    private String displayName;

    /**
     * Creates the response.
     * @param guid the id of the user, or null
     * @param hduid the numeric id of the user, or null
     * @param displayName the display name, or null
     */
    public UserDetailsResponseData( GUID guid, Integer hduid, String displayName ) {
        this.guid = guid;
        this.hduid = hduid;
        this.displayName = displayName;
    }
}
