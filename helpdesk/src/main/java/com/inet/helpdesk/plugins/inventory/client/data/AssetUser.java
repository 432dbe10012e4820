package com.inet.helpdesk.plugins.inventory.client.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * The object which contains the search result for an user.
 */
@JsonData
public class AssetUser
{

    /**
     * The user's GUID, not an asset id.
     */
    private GUID id;

    private String displayName;

    /**
     * Two lines of additional information, stored as given.
     */
    private String firstLine;

    private String secondLine;

    /**
     * Only for json serialization
     */
    private AssetUser()
    {
    }

    /**
     * Creates the value result.
     * 
     * @param id the objects GUID
     * @param displayName it's display name
     * @param firstLine additional information
     * @param secondLine additional information
     */
    public AssetUser( GUID id, String displayName, String firstLine, String secondLine )
    {
        this.id = id;
        this.displayName = displayName;
        this.firstLine = firstLine;
        this.secondLine = secondLine;
    }
}
