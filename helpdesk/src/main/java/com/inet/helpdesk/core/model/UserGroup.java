package com.inet.helpdesk.core.model;

/**
 * This interface is the definition of the data about the user group
 * 
 *  
 */
public interface UserGroup extends ModelObject {

    /**
     * get the default resource for the user group
     * @return the default resource for the user group
     */
    public int getDefaultAuthorisationResource();
}
