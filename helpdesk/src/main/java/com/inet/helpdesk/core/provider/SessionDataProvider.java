package com.inet.helpdesk.core.provider;

import com.inet.helpdesk.core.model.User;

/**
 * Data Provider to get user information
 *
 */
public interface SessionDataProvider {

    /**
     * Will return the session ID
     * 
     * @return the session ID
     */
    public Integer getSessionID();

    /**
     * Will return a User object which is the data about the currently logged
     * user
     * 
     * @return a User object that is representing the currently logged user
     */
    public User getSessionOwner();
}
