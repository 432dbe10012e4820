package com.inet.helpdesk.shared.search.rpc;

import com.inet.annotations.JsonData;

import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * The transport object for ListTempUsersHandler.
 */
@JsonData
public class ListTempUsersResponseData
{
    private ArrayList<Integer> tempUserIDs;

    /**
     * Do not call. For JSON compatibility only.
     */
    private ListTempUsersResponseData()
    {
    }

    /**
     * @param tempUserIDs the list of all temporary users.
     */
    public ListTempUsersResponseData( @Nonnull ArrayList<Integer> tempUserIDs )
    {
        // Stores the given list itself, not a copy. The getter returns this same instance, so
        // changes on either side are shared.
        this.tempUserIDs = tempUserIDs;
    }

    /**
     * @return the list of all temporary users.
     */
    @Nonnull
    public ArrayList<Integer> getTempUserIDs()
    {
        return tempUserIDs;
    }
}
