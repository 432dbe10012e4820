// Stand-in for the platform's group below a member group, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.ui.fields.values;

import java.util.ArrayList;
import java.util.List;

import com.inet.id.GUID;

/**
 * A group below a group that is shown as a member entry.
 */
public class MemberChild {

    private final GUID id;

    private final String displayName;

    private List<MemberChild> children = new ArrayList<>();

    /**
     * An empty entry, which the JSON reader fills.
     */
    private MemberChild() {
        this( null, null );
    }

    /**
     * @param id the ID
     * @param displayName the name to show
     */
    public MemberChild( GUID id, String displayName ) {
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

    /**
     * @return the groups below this one
     */
    public List<MemberChild> getChildren() {
        return children;
    }

    /**
     * @param children the groups below this one
     */
    public void setChildren( List<MemberChild> children ) {
        this.children = children;
    }
}
