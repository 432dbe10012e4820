package com.inet.helpdesk.plugins.mobilerpc.data;

/**
 * Data for a user detail request.
 *
 */
public class UserDetailRequestData extends AbstractRequestData
{

    private String userId;

    /**
     * Not called in this class; it leaves userId null until a deserializer fills it.
     */
    private UserDetailRequestData()
    {

    }

    /**
     * @param userId the id of the user to load
     */
    public UserDetailRequestData( String userId )
    {
        this.userId = userId;
    }

    /**
     * Get the user id.
     * @return a string current user id
     */
    public String getUserId()
    {
        return userId;
    }

}
