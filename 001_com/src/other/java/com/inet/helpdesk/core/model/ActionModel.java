package com.inet.helpdesk.core.model;

import com.inet.helpdesk.shared.model.Actions;

/**
 * This class is the representation of one action in the database.
 * 
 *  
 */
public class ActionModel implements Actions, ModelObject, Validatable, Comparable<ActionModel> {

    /**
     * Set once in the constructor. It is returned as the action id, as getObjectKey and as getKey.
     */
    private final int actionId;

    /**
     * the name of the action. Should not be null
     */
    private String name;

    /**
     * if the action is stored in the database, this field will be "false"
     * otherwise "true".
     */
    private boolean deleted;

    /**
     * Starts true, so a new action counts as valid until setValid(false) is called. isValid also
     * requires that it is not deleted.
     */
    private boolean valid = true;

    private boolean intern;

    private boolean visibleForSimpleUsers;

    private boolean textInputNeeded;

    private int typOfBilling;

    private int typOfBillingLumpSum;

    private Number lumpSumValue;

    private StatusModel resultingStatus;

    /**
     * container constructor
     * @param actionId the id of the action
     */
    public ActionModel( int actionId ) {
        this.actionId = actionId;
    }

    /**
     * get the name of the action
     * 
     * @return returns the name of the action 
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * get the name of the action
     * 
     * @return returns the name of the action 
     */
    @Override
    public String toString() {
        // Returns the name as it is, so this yields null while no name has been set.
        return name;
    }

    /**
     * set the name of the action
     * 
     * @param name the name of the action
     */
    public void setName( String name ) {
        this.name = name;
    }

    /**
     * get the name of the image, which is representing the status of the action
     * 
     * @return returns the name of the image
     */
    public String getImageName() {
        // Requires a resulting status set through setResultingState. The constructor sets none, so
        // before that this call throws NullPointerException.
        return resultingStatus.getImageName();
    }

    /**
     * get the id of the action
     * 
     * @return returns the action id
     */
    public int getActionId() {
        return actionId;
    }

    /**
     * get if the action is temporary, not stored in the database
     */
    @Override
    public boolean isDeleted() {
        return deleted;
    }

    /**
     * set if the action is temporary
     */
    @Override
    public void setDeleted( boolean deleted ) {
        this.deleted = deleted;
    }

    /**
     * get if this action is considered as intern
     * @return the flag for internal access
     */
    @Override
    public boolean isIntern() {
        return intern;
    }

    /**
     * set if this action is considered as intern
     * @param inter the new flag for internal access
     */
    public void setIntern( boolean inter ) {
        this.intern = inter;
    }

    /**
     * get the new state of the ticket after executing the action
     * 
     * @return returns the new state of the ticket after executing the action
     */
    public StatusModel getResultingStatus() {
        return resultingStatus;
    }

    /**
     * set the state of the ticket after executing the action with some security checking
     * 
     * @param resultingState the new resulting state of the ticket
     */
    public void setResultingState( StatusModel resultingState ) {
        // Null is rejected here because getImageName and compareTo dereference the resulting
        // status.
        if( resultingState == null ) {
            throw new IllegalArgumentException( "null values not supported" );
        }
        this.resultingStatus = resultingState;
    }

    public int getTypOfBilling() {
        return typOfBilling;
    }

    public void setTypOfBilling( int typOfBilling ) {
        this.typOfBilling = typOfBilling;
    }

    public int getTypOfBillingLumpSum() {
        return typOfBillingLumpSum;
    }

    public void setTypOfBillingLumpSum( int lumpSum ) {
        this.typOfBillingLumpSum = lumpSum;
    }

    public Number getLumpSumValue() {
        return lumpSumValue;
    }

    /**
     * set the lumpsum value
     * 
     * @param value the lumpsum value
     */
    public void setLumpSumValue( Number value ) {
        lumpSumValue = value;
    }

    /**
     * get if this action is visible for simple users
     * 
     * @return the flag for simple user access
     */
    public boolean isVisibleForSimpleUsers() {
        return visibleForSimpleUsers;
    }

    /**
     * set if this action is visible for simple users
     * 
     * @param simple the flag for simple user access
     */
    public void setVisibleForSimpleUsers( boolean simple ) {
        visibleForSimpleUsers = simple;
    }

    public boolean isTextInputNeeded() {
        return textInputNeeded;
    }

    public void setTextInputNeeded( boolean needed ) {
        this.textInputNeeded = needed;
    }

    /**
     * return if the property is useable
     * 
     * @return an indicator if the property is useable
     */
    public boolean isValid() {
        // Both conditions must hold, so a deleted action is never valid, even after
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
        return actionId;
    }

    @Override
    public int compareTo( ActionModel other ) {
        // Equal ids always compare as 0. Different ids are ordered by the ids of their resulting
        // statuses, which both actions must have; e.g. 200 against 300 gives -100. Two actions
        // with the same status id also give 0.
        if( getActionId() == other.getActionId() ) {
            return 0;
        }
        return getResultingStatus().getStatusId() - other.getResultingStatus().getStatusId();
    }

    @Override
    public int getKey() {
        return getActionId();
    }

    /**
     * Some actions should not be executable while a ticket is in processing.
     * 
     * @return <code>true</code> if the action is allowed against the ticket in processing, else
     *         <code>false</code> if it is forbidden to execute this action
     */
    public boolean isActionExecutableInBearbeitung() {
        // Only the ids listed below return false. Every other action id may be executed while the
        // ticket is in processing.
        switch( getActionId() ) {
        case -20:
        case -13:
        case -12:
        case -7:
        case -2:
        case -1:
        case 5:
        case 7:
        case 8:
            return false;
        }
        return true;
    }
}
