package com.inet.helpdesk.core.model;

/**
 * This interface is the definition of the different priorities of a ticket.
 * 
 *  
 */
public interface Priority extends ModelObject {

    /**
     * get the id of the priority
     * @return the id
     */
    public int getPriorityId();

    /**
     * indicator if the object is deleted and changes are not restorable
     * @return <code>true</code> if the object is deleted, else <code>false</code> 
     */
    @Override
    public boolean isDeleted();

    /**
     * get the name of the image for the priority
     * @return the image name
     */
    public String getImageName();
}
