package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.shared.search.rpc.UserListEntry;

import java.util.List;

/**
 * Response for a user list search.
 */
@JsonData
public class UserListSearchResponseData
{
    /**
     * There are no getters, so these fields are reached only through reflection such as JSON
     * serialization. The list reference is kept as passed.
     */
    private final List<UserListEntry> result;

    private final boolean hasMore;

    /**
     * Create a new response data.
     * @param result list of results
     * @param hasMore flag if there exists more results
     */
    public UserListSearchResponseData( List<UserListEntry> result, boolean hasMore )
    {
        this.result = result;
        this.hasMore = hasMore;
    }
}
