package com.inet.helpdesk.core.model;

/**
 * This interface is the definition of the methods for the data contained in the helpdesk.
 * 
 *  
 */
public interface Validatable {

    /**
     * unique key of the object in the database
     * 
     * @return the unique key of the object
     */
    public int getObjectKey();

    /**
     * get if this object is considered as intern
     * 
     * @return the flag for internal access
     */
    public boolean isIntern();

    /**
     * if the object is stored in the database and not temporary, this field will be
     * "false" otherwise "true".
     * 
     * @return true if the object is not stored in the database
     */
    public boolean isDeleted();

    /**
     * the object is useable now or not
     * 
     * @param valid true if useable
     */
    public void setValid( boolean valid );
}
