package com.inet.helpdesk.dialogs.orderdata.model;

import com.inet.helpdesk.db.ResourceMembershipModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

/**
 * User model together with its permissions
 *
 */
public class UserModelWithPermission extends UserModel {

    private int permissions;
    private boolean dispatcher;
    private ArrayList<ResourceMembershipModel> memberResources = new ArrayList<>();
    /**
     * Starts as an immutable empty set. setActions stores the given set as it is, null included.
     */
    private Set<Integer> actions = Collections.emptySet();

    /**
     * Constructor for the {@link UserModelWithPermission}
     * 
     * @param usrId  the user id
     */
    public UserModelWithPermission(int usrId) {
        super(usrId);
    }
    
    /**
     * User Permissions in integer decoded form
     * 
     * @return the permission encoding as integer
     */
    public int getPermissions() {
        return permissions;
    }
    
    /**
     * set the permissions of the user
     * 
     * @param permission a permission is a bit map that is calculated from the permission flags
     */
    public void setPermissions(int permission) {
        this.permissions = permission;
    }

    /**
     * @return is user a dispatchter
     */
    public boolean isDispatcher() {
        return dispatcher;
    }

    /**
     * Sets the dispatcher property.
     *
     * @param dispatcher true to set this as a dispatcher
     */
    public void setDispatcher(boolean dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * Checks whether the user has write access to tickets in the given resource.
     *
     * @param resourceId the unique id of the resource
     * @return true if user has write access
     */
    public boolean hasWriteAccessToTicketsInResource(int resourceId) {
        // permission flag 0x100000 grants write access to all resources
        boolean fullWriteAccess = (getPermissions() & 0x100000) != 0;
        // The flag alone grants access, so the membership list is not consulted.
        if (fullWriteAccess) {
            return true;
        }

        for (ResourceMembershipModel memberResource : memberResources) {
            // An entry counts only when both the resource id and the member id match this user.
            // Any one matching entry with write access is enough.
            if (memberResource.getResource() == resourceId && memberResource.getMember() == getUsrId()) {
                if (memberResource.hasWriteAccess()) {
                    return true;
                }
            }
        }

        // With no flag and no matching writable membership, which includes an empty list, access
        // is denied.
        return false;
    }

    /**
     * @return the memberResources
     */
    public ArrayList<ResourceMembershipModel> getMemberResources() {
        // Returns the stored list itself, so changes to it affect
        // hasWriteAccessToTicketsInResource.
        return memberResources;
    }

    /**
     * @param memberResource new values for resource memberships
     */
    public void setMemberResources(ArrayList<ResourceMembershipModel> memberResource) {
        // null is replaced by an empty list, so memberResources is never null and the loop in
        // hasWriteAccessToTicketsInResource needs no null check.
        this.memberResources = memberResource != null ? memberResource : new ArrayList<ResourceMembershipModel>(0);
    }

    /**
     * Set the allowed actions for the ticket
     * 
     * @param actions the set of actions
     */
    public void setActions(Set<Integer> actions) {
        this.actions = actions;
    }

    /**
     * Get the allowed actions for the ticket
     * @return  the set of actions
     */
    public Set<Integer> getActions() {
        return actions;
    }
}
