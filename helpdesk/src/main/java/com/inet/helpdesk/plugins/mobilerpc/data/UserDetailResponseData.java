package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.shared.model.user.User;

/**
 * User data response.
 */
@JsonData
public class UserDetailResponseData
{
    /**
     * Null when built with the empty constructor, so callers of getResult must handle a response
     * without a user.
     */
    private User result;

    /**
     * Create a new empty response.
     */
    public UserDetailResponseData()
    {

    }

    /**
     * Create a new response with user data.
     * @param result the data to set
     */
    public UserDetailResponseData( User result )
    {
        this.result = result;
    }

    /**
     * Get the data in this reponse.
     * @return the response
     */
    public User getResult()
    {
        return result;
    }

}
