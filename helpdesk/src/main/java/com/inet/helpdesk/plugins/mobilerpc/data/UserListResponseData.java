package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.shared.search.rpc.UserListEntry2;

import java.util.ArrayList;

/**
 * Response for a filtered user list.
 */
@Deprecated
@JsonData
public class UserListResponseData
{
    /**
     * Holds the caller's list reference and is null after the default constructor.
     */
    private ArrayList<UserListEntry2> result;

    /**
     * Set independently of result, so it can be true with an empty or null list.
     */
    private boolean hasMoreResults;

    /**
     * Default constructor used for JSON deserialize.
     */
    public UserListResponseData()
    {

    }

    /**
     * create a new response.
     * @param result
     * @param hasMoreResults
     */
    public UserListResponseData( ArrayList<UserListEntry2> result, boolean hasMoreResults )
    {
        this.result = result;
        this.hasMoreResults = hasMoreResults;
    }

    /**
     * @return the result
     */
    public ArrayList<UserListEntry2> getResult()
    {
        return result;
    }

    /**
     * @return the hasMoreResults
     */
    public boolean isHasMoreResults()
    {
        return hasMoreResults;
    }
}
