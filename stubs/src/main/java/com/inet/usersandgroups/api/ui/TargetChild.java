// Stand-in for the platform's group below a chosen group, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.ui;

import com.inet.id.GUID;

/**
 * A group below a chosen group, with its name, for the display of a choice of users and groups.
 */
public class TargetChild {

    private GUID guid;

    private String displayName;

    /**
     * For deserialization.
     */
    protected TargetChild() {
    }

    /**
     * @param guid the ID
     * @param displayName the name to show
     */
    public TargetChild( GUID guid, String displayName ) {
        this.guid = guid;
        this.displayName = displayName;
    }

    /**
     * @return the name to show
     */
    public String getDisplayName() {
        return displayName;
    }
}
