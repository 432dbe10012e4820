/*
 * Carries the parameters of a deprecated filtered user list request: a list of filter conditions,
 * a user id with its entry type, and a result limit. All of them are set once by the public
 * constructor and read back through getters, with no setters. The private no-argument constructor
 * leaves every field at its default: null, or 0 for maxResults.
 */
package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.helpdesk.shared.search.rpc.UserListEntry;
import com.inet.helpdesk.shared.search.rpc.UserListFilterCondition;

import java.util.ArrayList;

/**
 * Request for a filtered user list.
 */
@Deprecated
public class UserListRequestData extends AbstractRequestData
{
    /**
     * Kept by reference, not copied, so changes the caller makes to the list after construction
     * show through getConditions.
     */
    private ArrayList<UserListFilterCondition> conditions;

    private String lastUserId;

    /**
     * Set and read as a pair with lastUserId, but nothing here checks that both are given
     * together.
     */
    private UserListEntry.UserListEntryType lastUserIdType;

    /**
     * No range check is done, so 0 or a negative value is kept as passed.
     */
    private int maxResults;

    private UserListRequestData()
    {
        
    }

    /**
     * Create a new request.
     * @param conditions
     * @param lastUserId
     * @param lastUserIdType
     * @param maxResults
     */
    public UserListRequestData( ArrayList<UserListFilterCondition> conditions,
                                String lastUserId,
                                UserListEntry.UserListEntryType lastUserIdType,
                                int maxResults )
    {
        this.conditions = conditions;
        this.lastUserId = lastUserId;
        this.lastUserIdType = lastUserIdType;
        this.maxResults = maxResults;
    }

    /**
     * @return the conditions
     */
    public ArrayList<UserListFilterCondition> getConditions()
    {
        return conditions;
    }

    /**
     * @return the lastUserId
     */
    public String getLastUserId()
    {
        return lastUserId;
    }

    /**
     * @return the maxResults
     */
    public int getMaxResults()
    {
        return maxResults;
    }

    /**
     * @return the lastUserIdType
     */
    public UserListEntry.UserListEntryType getLastUserIdType()
    {
        return lastUserIdType;
    }

}
