package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.shared.model.user.User;

import java.util.ArrayList;

/**
 * The response data to provide the email user list
 *
 */
@JsonData
public class EmailUsersResponseData {

    // the mail users
    private ArrayList<User> emailUsers;

    /**
     * Sets the mail user list
     *
     * @param emailUsers the mail user list
     */
    public void setEmailUsers(ArrayList<User> emailUsers) {
        // The list is stored by reference, not copied. It is null until this setter is called.
        this.emailUsers = emailUsers;
    }

    /**
     * Gets the mail user list
     *
     * @return the mail user list
     */
    public ArrayList<User> getEmailUsers() {
        return emailUsers;
    }
}
