package com.inet.helpdesk.core.model;

/**
 * This interface is the definition of the different data model objects in helpdesk.
 * 
 *  
 */
public interface ModelObject {

    /**
     * get the name of the object
     * @return the name
     */
    public String getName();

    /**
     * get a key of the object (not hashcode) Should uniquely identify the object. (E.g. the id in case of the database)
     * @return a integer key for the object
     */
    public int getKey();

    /**
     * set the deleted flag of the model object.
     * @param deleted true or false
     */
    public void setDeleted( boolean deleted );

    /**
     * indicator if the object is deleted and changes are not restoreable
     * @return <code>true</code> if the object is deleted, else <code>false</code> 
     */
    public boolean isDeleted();
}
