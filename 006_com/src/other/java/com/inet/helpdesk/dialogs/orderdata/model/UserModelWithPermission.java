/*
 * Extends the user model with a dispatcher flag, a permission bitmask and a list of resource
 * memberships, and combines the last two to decide whether the user may write tickets in a given
 * resource.
 */
package com.inet.helpdesk.dialogs.orderdata.model;

import com.inet.helpdesk.db.ResourceMembershipModel;

import java.util.ArrayList;

/**
 * Adds support for dispatcher and permission.
 */
public class UserModelWithPermission extends UserModel {

    private boolean dispatcher;
    private int permissions;
    /**
     * Never null: it starts empty and setMemberResources swaps null for an empty list, so the
     * membership loop needs no null check.
     */
    private ArrayList<ResourceMembershipModel> memberResources = new ArrayList<>();

    /**
     * @param usrId the id of the user
     */
    public UserModelWithPermission(int usrId) {
        super(usrId);
    }

    public int getPermissions() {
        return permissions;
    }

    public void setPermissions(int permissions) {
        this.permissions = permissions;
    }

    public boolean isDispatcher() {
        return dispatcher;
    }

    public void setDispatcher(boolean dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * The global permission bit wins outright; otherwise a membership must match both the resource
     * and this user's id and grant write access. E.g. with permissions 0 and one membership
     * (resource 5, this user, write), resource 5 gives true and resource 6 false; an empty list
     * gives false.
     */
    public boolean hasWriteAccessToTicketsInResource(int resourceId) {
        // permission bit granting write access to tickets of all resources
        final boolean fullWriteAccess = (getPermissions() & 0x100000) != 0;
        if (fullWriteAccess) {
            return true;
        }
        for (ResourceMembershipModel m : memberResources) {
            if (m.getResource() == resourceId && m.getMember() == getUsrId() && m.hasWriteAccess()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the memberResources
     */
    public ArrayList<ResourceMembershipModel> getMemberResources() {
        return memberResources;
    }

    /**
     * @param memberResources the memberResources to set
     */
    public void setMemberResources(ArrayList<ResourceMembershipModel> memberResources) {
        this.memberResources = memberResources == null ? new ArrayList<ResourceMembershipModel>(0) : memberResources;
    }
}
