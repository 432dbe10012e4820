package com.inet.helpdesk.plugins.reporting.server;

import com.inet.annotations.JsonData;

/**
 * Simple encapsulation of requests to {@link HelpDeskUserFunction}. 
 *
 */
@JsonData
public class UserRequestData
{

    private int requestNumber;

    private String searchTerm;

    private int targetSize;

    private int fromIndex;

    private String searchID;

    private boolean tagsOnly;


    /**
     * Gives the text, the user typed in. The request handler (el. {@link UserHandler}) must decide how to interpret
     * this one.
     *
     * @return text user typed in.
     */
    public String getSearchTerm()
    {
        return searchTerm;
    }

    /**
     * Gives the search ID of the request.
     *
     * @return User Search ID
     */
    public String getSearchID()
    {
        return searchID;
    }

    /**
     * @return whether only the suggested search tags are requested, not the users
     */
    public boolean isTagsOnly()
    {
        return tagsOnly;
    }

    /**
     * Gives the request number, then on the client-side use, then it can filter requests.
     *
     * @return number of request (not index)
     */
    public int getRequestNumber()
    {
        return requestNumber;
    }

    /**
     * Gives the amount of items that will be presented on the client.
     * 
     * @return Targetside of the request.
     */
    public int getTargetSize()
    {
        return targetSize;
    }

    /**
     * Gives the index/place in result-list from where the client wants to start.
     * @return client request starting place.
     */
    public int getFromIndex()
    {
        return fromIndex;
    }
}
