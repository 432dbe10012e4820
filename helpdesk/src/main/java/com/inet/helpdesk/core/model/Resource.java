package com.inet.helpdesk.core.model;

/**
 * This interface is the definition the resources in the helpdesk.
 * 
 *  
 */
public interface Resource extends ModelObject {

    /** id of the default resource */
    int INVISIBLE_DEFAULT_RESOURCE = 0;

    /**
     * get the name of the object, the name is not allowed to be <code>null</code>
     * @return the name
     */
    String getName();

    /**
     * get the id of the resource
     * @return the id
     */
    int getResourceId();

    /**
     * indicator if the object is deleted and changes are not restorable 
     * @return <code>true</code> if the object is deleted, else <code>false</code> 
     */
    boolean isDeleted();

    /**
     * get the rights of the ressource
     * @return the rights
     */
    int getRights();
}
