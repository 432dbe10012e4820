package srv.controller;

import java.util.Objects;

import srv.controller.ticket.attributes.Resource;

/**
 * This class represents a connection between an resource and a specified member (user, group). There
 * are two member access types (editable and read only).
 */
public class ResourceMembership {
    /** identifier of the member */
    private final int memberID;

    /** the resource */
    private final Resource resource;

    /** mark if the member has full access */
    private final boolean fullAccess;

    /**
     * Create a ressource membership object for one resource.
     *
     * @param memberID identifier of the member
     * @param resource the resource
     * @param fullAccess mark if the member has full access to the resource
     */
    public ResourceMembership(int memberID, Resource resource, boolean fullAccess) {
        super();
        this.memberID = memberID;
        this.resource = resource;
        this.fullAccess = fullAccess;
    }

    /**
     * Check if this resource member has full access.
     *
     * @return true, if this member has full access on the resource
     */
    public boolean hasFullAccess() {
        return fullAccess;
    }

    /**
     * Get the identifier of the member attached to this object.
     *
     * @return the identifier of the member
     */
    public int getMemberID() {
        return memberID;
    }

    /**
     * Get the resource attached to this object.
     *
     * @return the resource
     */
    public Resource getResource() {
        return resource;
    }

    /**
     * Two memberships are equal if access type, resource key and member are equal.
     */
    @Override
    public boolean equals(Object obj) {
        // Two memberships are equal by resource key, not by resource instance, together with
        // member ID and access type.
        if (obj instanceof ResourceMembership) {
            ResourceMembership toCompare = (ResourceMembership)obj;
            // Both resources must be non-null, because getKey is called on each.
            return (this.fullAccess == toCompare.fullAccess && this.resource.getKey() == toCompare.resource.getKey() && this.getMemberID() == toCompare.getMemberID());
        }

        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(fullAccess, resource.getKey(), memberID);
    }
}
