package com.inet.helpdesk.core.model;

/**
 * This interface is the definition of the data about the customer
 * 
 *  
 */
public interface Customer extends ModelObject {

    /**
     * get the id of the customer
     * @return the id
     */
    public int getCustomerId();

    /**
     * indicator if the object is deleted and changes are not restoreable
     * @return <code>true</code> if the object is deleted, else <code>false</code> 
     */
    @Override
    public boolean isDeleted();
}
