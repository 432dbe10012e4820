package com.inet.helpdesk.config.autotext.data;

import java.util.List;

import com.inet.annotations.JsonData;

/**
 * The auto texts that the current user may see, their groups and the user's rights.
 */
@JsonData
public class AvailableAutoTextsResponse {

    private List<AutoTextEntry> entries;

    private List<String>        groups;

    private boolean             userHasPermission;

    private boolean             userIsAdmin;

    /**
     * @param entries the auto texts
     * @param groups the groups of the auto texts
     */
    public AvailableAutoTextsResponse( List<AutoTextEntry> entries, List<String> groups ) {
        this.entries = entries;
        this.groups = groups;
    }

    /**
     * @param userHasPermission whether the user may define auto texts
     */
    public void setUserHasPermission( boolean userHasPermission ) {
        this.userHasPermission = userHasPermission;
    }

    /**
     * @param userIsAdmin whether the user is an administrator
     */
    public void setUserIsAdmin( boolean userIsAdmin ) {
        this.userIsAdmin = userIsAdmin;
    }
}
