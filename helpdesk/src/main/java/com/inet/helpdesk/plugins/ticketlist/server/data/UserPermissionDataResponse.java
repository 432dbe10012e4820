package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

/**
 * UserPermissionDataResponse
 */
@JsonData
public class UserPermissionDataResponse {
    /**
     * There are no getters. Both flags are set only by the public constructor or by
     * deserialization through the private one.
     */
    private boolean isSupporter;

    private boolean canCreateNewUser;

    /**
     * Creates a new UserPermissionDataResponse which contains information about if the user is an assignable user and
     * if he is allowed to create new user.
     */
    public UserPermissionDataResponse(boolean isSupporter, boolean canCreateNewUser) {
        this.isSupporter = isSupporter;
        this.canCreateNewUser = canCreateNewUser;
    }

    /**
     * Constructor for JSON.
     */
    private UserPermissionDataResponse() {
        // for json
    }
}
