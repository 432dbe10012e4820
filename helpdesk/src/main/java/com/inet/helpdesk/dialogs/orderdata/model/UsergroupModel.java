package com.inet.helpdesk.dialogs.orderdata.model;

import com.inet.helpdesk.core.model.UserGroup;

/**
 * A user group identified by bgrId. The name, deleted state, default authorisation resource and
 * sla_priority are filled in through setters and default to null, false and 0.
 */
public class UsergroupModel implements UserGroup{

    /**
     * Final, because equals and getKey depend on it, so it cannot change after construction.
     */
    private final int bgrId;
    private String name;
    private boolean deleted;
    private int defaultAuthorisationResource;
    private int sla_priority;

    public UsergroupModel(int bgrId) {
        this.bgrId = bgrId;
    }

    /**
     * @return the id of the group
     */
    public int getGroupId() {
        return bgrId;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return name;
    }
    
    /**
     * sets the name of the group
     *
     * @param name the name of the group
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDeleted() {
        return this.deleted;
    }

    /**
     * Set the deleted state
     *
     * @param deleted true for deleted UserGroup
     */
    @Override
    public void setDeleted( boolean deleted ) {
        this.deleted = deleted;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getDefaultAuthorisationResource() {
        return defaultAuthorisationResource;
    }

    /**
     * Set the default authorisation resource.
     * 
     * @param bgrAuthorizedResourceId the resource Id
     */
    public void setDefaultAuthorisationResource(int bgrAuthorizedResourceId) {
        this.defaultAuthorisationResource = bgrAuthorizedResourceId;
    }

    /**
     * @return the sla_priority
     */
    public int getSlaPriority() {
        return sla_priority;
    }

    /**
     * @param sla_priority the sla_priority to set
     */
    public void setSlaPriority(int sla_priority) {
        this.sla_priority = sla_priority;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        //regard group with same id as equal
        if (obj instanceof UsergroupModel && getGroupId() == ((UsergroupModel) obj).getGroupId()) {
            // Only the id is compared, and the name, deleted state and other fields are ignored.
            // null and other types give false.
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return getGroupId();
    }

    @Override
    public int getKey() {
        // This is the same value that equals compares, so the key and equality agree.
        return getGroupId();
    }
}
