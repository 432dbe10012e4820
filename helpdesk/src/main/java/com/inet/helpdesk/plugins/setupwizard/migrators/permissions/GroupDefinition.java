/*
 * Holds the definition of one generated user group: its name, the permissions it grants and the
 * user ids of its members. The GUID is only filled in when the object is built through create().
 * The constructor checks every argument and stores copies of both lists, and the list getters hand
 * out fresh copies. As a result, neither the caller's lists nor the returned lists can change the
 * stored ones.
 */
package com.inet.helpdesk.plugins.setupwizard.migrators.permissions;

import com.inet.id.GUID;
import com.inet.permissions.Permission;

import java.util.ArrayList;
import java.util.List;

/**
 * A group definition (of generated groups) for usergroups
 */
class GroupDefinition {

    /** the groups name */
    private String groupName;

    /** The GUID of the group, only set by {@link #create}. */
    private GUID id;

    /** Permissions can't be changed and can't be null. */
    private List<Permission> permissions;

    /** Ids can't be changed and can't be null. */
    private List<GUID> userIds;

    //-----------------------//
    //----- Constructor -----//
    //-----------------------//

    public GroupDefinition( String groupName, List<Permission> permissions, List<GUID> userIds ) {
        if( groupName == null ) {
            throw new IllegalArgumentException( "group name must not be null" );
        }
        // A name made only of whitespace, for example "  ", is rejected just like a null name.
        if( groupName.trim().isEmpty() ) {
            throw new IllegalArgumentException( "group name must not be empty after trim" );
        }

        if( permissions == null ) {
            throw new IllegalArgumentException( "list of permissions must not be null" );
        }
        // The lists are scanned element by element, so a single null anywhere makes the whole
        // definition invalid.
        if( permissions.contains( null ) ) {
            throw new IllegalArgumentException( "list of permissions must not contain null elements" );
        }

        if( userIds == null ) {
            throw new IllegalArgumentException( "list of user ids must not be null" );
        }
        if( userIds.contains( null ) ) {
            throw new IllegalArgumentException( "list of user ids must not contain null elements" );
        }

        this.groupName = groupName;
        // Copying decouples the definition from the caller's list; later changes to the argument
        // have no effect here.
        this.permissions = new ArrayList<>( permissions );
        this.userIds = new ArrayList<>( userIds );
    }

    //----------------------//
    //----- Factories ------//
    //----------------------//

    public static GroupDefinition create( String groupName, List<Permission> permissions, List<GUID> userIds, GUID id ) {
        // Goes through the constructor, so the same name and list checks apply. The id is then set
        // directly and is not checked, so it may be null.
        GroupDefinition def = new GroupDefinition( groupName, permissions, userIds );
        def.id = id;
        return def;
    }

    //---------------------//
    //----- Accessors -----//
    //---------------------//

    public GUID getID() {
        // Returns null for definitions built with the constructor alone.
        return id;
    }

    public String name() {
        return groupName;
    }

    public void setGroupName( String groupName ) {
        this.groupName = groupName;
    }

    public List<Permission> getPermissions() {
        // Each call returns a new list, so changes made by callers never reach the stored
        // permissions.
        return new ArrayList<>( permissions );
    }

    public List<GUID> getUserIds() {
        return new ArrayList<>( userIds );
    }


}
