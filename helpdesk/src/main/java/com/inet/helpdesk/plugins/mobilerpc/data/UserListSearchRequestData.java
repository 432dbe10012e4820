/*
 * Holds the parameters of a user list search: a search string, whether email addresses are
 * included, a user id with its entry type, and a result limit. The class declares no constructor
 * and no setters. Its private fields therefore stay at their defaults (null, false, 0) unless
 * reflection sets them.
 */
package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.helpdesk.shared.search.rpc.UserListEntry;

/**
 * Request user data.
 *
 */
public class UserListSearchRequestData extends AbstractRequestData
{

    private String requestString;

    private boolean includeEmailAddresses;

    private String lastUserId;

    private UserListEntry.UserListEntryType lastUserIdType;

    /**
     * Returned as is, so it reads 0 when never set.
     */
    private int maxResults;

    /**
     * @return the requestString
     */
    public String getRequestString()
    {
        return requestString;
    }

    /**
     * @return the includeEmailAddresses
     */
    public boolean isIncludeEmailAddresses()
    {
        return includeEmailAddresses;
    }

    /**
     * @return the lastUserId
     */
    public String getLastUserId()
    {
        return lastUserId;
    }

    /**
     * @return the lastUserIdType
     */
    public UserListEntry.UserListEntryType getLastUserIdType()
    {
        return lastUserIdType;
    }

    /**
     * @return the maxResults
     */
    public int getMaxResults()
    {
        return maxResults;
    }

}
