package com.inet.helpdesk.plugins.reporting.server;

import com.inet.annotations.JsonData;
import com.inet.remote.gui.shared.model.SuggestedEntry;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Simple encapsulation of response for {@link HelpDeskUserFunction}.
 */
@JsonData
public class UserResponseData
{

    private ArrayList<UserEntry> users;

    private int responseNumber;

    private boolean hasMore;

    private boolean limitExceeded;

    private ArrayList<SuggestedEntry> tags;

    private HashMap<String, String> accountTypeNames;


    /**
     * The method supplies a {@link ArrayList} to {@link UserEntry} for the response processing. The list holds
     * entries from fromIndex (request) up to fromIndex+targetSize. The list can be smaller according to np. users found
     * in db.
     *
     * @param users ArrayList<UserEntry> to be send.
     */
    public void setUsers( ArrayList<UserEntry> users )
    {
        this.users = users;
    }

    /**
     * Sets the number of request the server currently handled. The response can so be linked to a request.
     *
     * @param responseNumber number of requests handled
     */
    public void setResponseNumber( int responseNumber )
    {
        this.responseNumber = responseNumber;
    }

    /**
     * @param tags the suggested search tags
     */
    public void setTags( ArrayList<SuggestedEntry> tags )
    {
        this.tags = tags;
    }

    /**
     * @param accountTypeNames the names shown for the account types
     */
    public void setAccountTypeNames( HashMap<String, String> accountTypeNames )
    {
        this.accountTypeNames = accountTypeNames;
    }

    /**
     * Sets if more users could be found.
     *
     * @param hasMore If more users in DB could be found
     */
    public void setHasMore( boolean hasMore )
    {
        this.hasMore = hasMore;
    }

    /**
     * Sets if max entries number is exceeded and cannot send more data.
     *
     * @param limitExceeded MAX_Entries done
     */
    public void setLimitExceeded( boolean limitExceeded )
    {
        this.limitExceeded = limitExceeded;
    }
}
