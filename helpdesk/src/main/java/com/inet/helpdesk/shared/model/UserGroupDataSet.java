package com.inet.helpdesk.shared.model;

import java.io.Serializable;

/**
 * A user group (class of users) as the desktop client reads and writes it.
 */
public class UserGroupDataSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private int bgrId;

    private String name;

    private boolean deleted;

    private int slaPriority;

    private int resId;

    /**
     * @return the id of the user group
     */
    public int getBgrId() {
        return bgrId;
    }

    /**
     * @param bgrId the id of the user group
     */
    public void setBgrId( int bgrId ) {
        this.bgrId = bgrId;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name
     */
    public void setName( String name ) {
        this.name = name;
    }

    /**
     * @return whether the group is deleted
     */
    public boolean isDeleted() {
        return deleted;
    }

    /**
     * @param deleted whether the group is deleted
     */
    public void setDeleted( boolean deleted ) {
        this.deleted = deleted;
    }

    /**
     * @return the id of the SLA priority
     */
    public int getSlaPriority() {
        return slaPriority;
    }

    /**
     * @param slaPriority the id of the SLA priority
     */
    public void setSlaPriority( int slaPriority ) {
        this.slaPriority = slaPriority;
    }

    /**
     * @return the id of the default resource
     */
    public int getResId() {
        return resId;
    }

    /**
     * @param resId the id of the default resource
     */
    public void setResId( int resId ) {
        this.resId = resId;
    }
}
