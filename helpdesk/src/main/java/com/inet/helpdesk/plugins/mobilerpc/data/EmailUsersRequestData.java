package com.inet.helpdesk.plugins.mobilerpc.data;

/**
 * The request data to provide the email user list
 *
 */
public class EmailUsersRequestData extends AbstractRequestData {

    /**
     * These defaults apply when the request omits the values: lastUserId -1 and numberOfUsers 100.
     */
    private int lastUserId = -1;

    private int numberOfUsers = 100;

    /**
     * The default constructor needed for deserialize
     */
    private EmailUsersRequestData() {
        // serialize only
    }

    /**
     * The request data to provide the email user list
     *
     * @param lastUserId the id of the last integrated user
     * @param numberOfUsers number of users to display
     */
    public EmailUsersRequestData(int lastUserId, int numberOfUsers) {
        // The values are stored unchecked, so zero or negative counts pass through.
        this.lastUserId = lastUserId;
        this.numberOfUsers = numberOfUsers;
    }

    /**
     * Get the lastUserId
     *
     * @return the lastUserId
     */
    public int getLastUserId() {
        return this.lastUserId;
    }

    /**
     * Get the number of users to show
     *
     * @return the numberOfUsers
     */
    public int getNumberOfUsers() {
        return this.numberOfUsers;
    }
}
