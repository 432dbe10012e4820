// Stand-in for the platform's chosen user or group, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.ui;

import java.util.ArrayList;
import java.util.List;

import com.inet.id.GUID;

/**
 * A chosen user or group, with its name and the groups below and above it, for a choice of users and groups.
 */
public class TargetEntry {

    private GUID guid;

    private Type entryType;

    private String type;

    private String displayName;

    private boolean dummy;

    private List<TargetChild> children = new ArrayList<>();

    private List<TargetParent> parents = new ArrayList<>();

    /**
     * For deserialization.
     */
    protected TargetEntry() {
    }

    /**
     * @param guid the ID
     * @param entryType user or group
     * @param type the account type or group type name
     * @param displayName the name to show
     */
    public TargetEntry( GUID guid, Type entryType, String type, String displayName ) {
        this.guid = guid;
        this.entryType = entryType;
        this.type = type;
        this.displayName = displayName;
    }

    /**
     * @return the ID
     */
    public GUID getGuid() {
        return guid;
    }

    /**
     * @return user or group
     */
    public Type getEntryType() {
        return entryType;
    }

    /**
     * @return the account type or group type name
     */
    public String getType() {
        return type;
    }

    /**
     * @return the name to show
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return whether it is a placeholder that names nobody
     */
    public boolean isDummy() {
        return dummy || guid == null;
    }

    /**
     * @return the groups below it
     */
    public List<TargetChild> getChildren() {
        return children;
    }

    /**
     * @param children the groups below it
     */
    public void setChildren( List<TargetChild> children ) {
        this.children = children;
    }

    /**
     * @param parents the groups above it
     */
    public void setParents( List<TargetParent> parents ) {
        this.parents = parents;
    }
}
