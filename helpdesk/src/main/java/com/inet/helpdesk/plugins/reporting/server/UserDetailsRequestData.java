package com.inet.helpdesk.plugins.reporting.server;

import com.inet.annotations.JsonData;

/**
 * The request for the details of a user, by the user's numeric id.
 */
@JsonData
public class UserDetailsRequestData {

    private int hduid;

    /**
     * @return the numeric id of the user
     */
    public int getHduid() {
        return hduid;
    }
}
