package com.inet.helpdesk.core.model;

import com.inet.helpdesk.shared.model.Status;

/**
 * This class is the representation a status.
 * 
 *  
 */
public class StatusModel extends ImageDisplayables implements Comparable<StatusModel>, Validatable, Status {

    /**
     * Set once in the constructor. It is used as the status id, as the object key and for sorting.
     */
    private final int statusId;

    private String name;

    /**
     * if the status is stored in the database and not fake, this field will be "false"
     * otherwise true.
     */
    private boolean deleted;

    private boolean valid = true;

    private boolean intern;

    /**
     * container constructor
     * @param statusId the status id of the status object
     */
    public StatusModel( int statusId ) {
        this.statusId = statusId;
    }

    /**
     * get the id of the status
     * @return the status id
     */
    @Override
    public int getStatusId() {
        return statusId;
    }

    /**
     * get the name of the status
     * @return the name of the status
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * set the name of the status
     * @param name the name of the status
     */
    public void setName( String name ) {
        this.name = name;
    }

    @Override
    public int compareTo( StatusModel other ) {
        // Sorts ascending by status id; e.g. 100 against 300 gives -100, so 100 comes first.
        return getStatusId() - other.getStatusId();
    }

    /**
     * if the status is stored in the database and not temporary, this field will be "false"
     * otherwise "true".
     */
    @Override
    public boolean isDeleted() {
        return deleted;
    }

    /**
     * set if the status is stored in the database and not temporary, this field will be "false"
     * otherwise "true".
     */
    public void setDeleted( boolean deleted ) {
        this.deleted = deleted;
    }

    /**
     * get if this status is considered as intern
     * @return the flag for internal access
     */
    @Override
    public boolean isIntern() {
        return intern;
    }

    /**
     * set if this status is considered as intern
     * @param inter the new flag for internal access
     */
    public void setIntern( boolean inter ) {
        this.intern = inter;
    }

    /**
     * return if the property is useable
     * @return an indicator if the property is useable
     */
    public boolean isUseable() {
        // Usable only while valid and not deleted. A deleted status stays unusable even after
        // setValid(true).
        return valid && !deleted;
    }

    /**the property is useable now or not*/
    @Override
    public void setValid( boolean valid ) {
        this.valid = valid;
    }

    @Override
    public int getObjectKey() {
        return statusId;
    }

    /**
     * Indicates if the ticket with this status is finished (Not visible to User).
     * 
     * @return <code>true</code> if the status is regarded as finished, else <code>false</code>
     */
    @Override
    public boolean isFinishedStatus() {
        // The threshold is inclusive: status 300 counts as finished, 299 does not.
        return statusId >= 300;
    }

}
