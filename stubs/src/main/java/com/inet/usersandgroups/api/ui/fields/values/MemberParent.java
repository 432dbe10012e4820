// Stand-in for the platform's group above a member group, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.ui.fields.values;

import com.inet.id.GUID;

/**
 * A group above a group that is shown as a member entry.
 */
public class MemberParent {

    private final GUID id;

    private final String displayName;

    /**
     * An empty entry, which the JSON reader fills.
     */
    private MemberParent() {
        this( null, null );
    }

    /**
     * @param id the ID
     * @param displayName the name to show
     */
    public MemberParent( GUID id, String displayName ) {
        this.id = id;
        this.displayName = displayName;
    }

    /**
     * @return the ID
     */
    public GUID getId() {
        return id;
    }

    /**
     * @return the name to show
     */
    public String getDisplayName() {
        return displayName;
    }
}
