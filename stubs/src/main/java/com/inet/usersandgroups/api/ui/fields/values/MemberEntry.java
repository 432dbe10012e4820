// Stand-in for the platform's member entry of a members field, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.ui.fields.values;

import java.util.ArrayList;
import java.util.List;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.ui.Type;

/**
 * A user or group as a members field shows it.
 */
public class MemberEntry {

    private final GUID id;

    private final Type type;

    private String displayName;

    private String typeName;

    private List<MemberChild> children = new ArrayList<>();

    private List<MemberParent> parents = new ArrayList<>();

    /**
     * An empty entry, which the JSON reader fills.
     */
    private MemberEntry() {
        this( null, null, null );
    }

    /**
     * @param id the ID
     * @param type user or group
     * @param displayName the name to show
     */
    public MemberEntry( GUID id, Type type, String displayName ) {
        this.id = id;
        this.type = type;
        this.displayName = displayName;
    }

    /**
     * @param id the ID of a user or group
     * @param type user or group
     * @param typeName the account type or group type name
     * @param displayName the name to show
     * @return the entry
     */
    public static MemberEntry ofGuid( GUID id, Type type, String typeName, String displayName ) {
        MemberEntry entry = new MemberEntry( id, type, displayName );
        entry.typeName = typeName;
        return entry;
    }

    /**
     * @return the ID
     */
    public GUID getGuid() {
        return id;
    }

    /**
     * @return user or group
     */
    public Type getType() {
        return type;
    }

    /**
     * @return the name to show
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return the groups below
     */
    public List<MemberChild> getChildren() {
        return children;
    }

    /**
     * @param children the groups below
     */
    public void setChildren( List<MemberChild> children ) {
        this.children = children;
    }

    /**
     * @param parents the groups above
     */
    public void setParents( List<MemberParent> parents ) {
        this.parents = parents;
    }
}
