package com.inet.helpdesk.core.model;

import com.inet.helpdesk.shared.model.Actions;

/**
 * Model for an action (of a life cycle status)
 * <p/>
 */
public class ActionModel implements Actions, ModelObject, Validatable, Comparable<ActionModel>
{

    /**
     * Key of the action
     */
    private final int actionId;

    /**
     * Name of the action
     */
    private String name;

    /**
     * A Number of the type of a billing
     */
    private int typOfBilling;

    /**
     * A Number for the type of lump-sum billing
     */
    private int typOfBillingLumpSum;

    /**
     * Flag for the deletion of this action
     */
    private boolean deleted;

    /**
     * Flag, whether this object is valid
     */
    private boolean valid = true;

    /**
     * Flag, if it must be entered internally for this life cycle action
     */
    private boolean intern;

    /**
     * Flag, if the life cycle is visible when transmitting the action for simple users
     */
    private boolean visibleForSimpleUsers;

    /**
     * Flag, whether the access should be restricted for life cycles of the target status.
     */
    private boolean accessRestricted;

    /**
     * Flag, whether text and a recipient must be entered
     */
    private boolean textInputNeeded;

    /**
     * The target status of the action
     */
    private StatusModel resultingStatus;

    /**
     * Billing value of the work
     */
    private Number lumpSumValue;

    /**
     * The constructor creates an instance and assigns the passed ActionID / OID.
     *
     * @param actionId ActionID / OID of the action
     */
    public ActionModel( int actionId )
    {
        // The id is fixed for the life of the object and also serves as getObjectKey and getKey.
        this.actionId = actionId;
    }

    /**
     * Returns the name of the action
     *
     * @return name of the action
     */
    public String getName()
    {
        return name;
    }

    @Override
    public String toString()
    {
        // Returns null until setName has been called.
        return name;
    }

    /**
     * Setting the name of an action
     *
     * @param name name of the action
     */
    public void setName( String name )
    {
        this.name = name;
    }

    /**
     * Return the image name of the action. Normally, it is identical to the target status.
     *
     * @return image name
     */
    public String getImageName()
    {
        // Throws NullPointerException until setResultingState has been called, because
        // resultingStatus starts as null.
        return resultingStatus.getImageName();
    }

    /**
     * Returns the ActionID / OID of this action
     *
     * @return ActionID/OID
     */
    public int getActionId()
    {
        return actionId;
    }

    /**
     * Return the deletion flag status of this action. Under certain circumstances, it will only be deleted, and not
     * reordered. to delete an action is the ActionID for orders of various life cycles from important.
     *
     * @return deletion flag
     */
    public boolean isDeleted()
    {
        return deleted;
    }

    /**
     * Set the deletion flag of the action
     *
     * @param deleted The flag
     */
    public void setDeleted( boolean deleted )
    {
        this.deleted = deleted;
    }

    /**
     * Returns true if it is forced to enter a note for the action. ("internal action")
     *
     * @return true if a note is forced
     */
    public boolean isIntern()
    {
        return intern;
    }

    /**
     * Sets whether a note must be entered for entering the action.
     *
     * @param intern flag
     */
    public void setIntern( boolean intern )
    {
        this.intern = intern;
    }

    /**
     * Returns the target status of the action
     *
     * @return target status
     */
    public StatusModel getResultingStatus()
    {
        return resultingStatus;
    }

    /**
     * Set the target status of the action
     *
     * @param resultingStatus The target status
     */
    public void setResultingState( StatusModel resultingStatus )
    {
        // A target status can only be replaced, never cleared, so once set, getImageName and
        // compareTo can read it.
        if( resultingStatus == null )
            throw new IllegalArgumentException( "null values not supported" );
        this.resultingStatus = resultingStatus;
    }

    /**
     * Returns the type of the billing. (Fixed price, hours)
     *
     * @return type of billing
     */
    public int getTypOfBilling()
    {
        return typOfBilling;
    }

    /**
     * No range check is made; any int is stored as the billing type.
     */
    public void setTypOfBilling( int newTyp )
    {
        typOfBilling = newTyp;
    }

    public int getTypOfBillingLumpSum()
    {
        return typOfBillingLumpSum;
    }

    public void setTypOfBillingLumpSum( int newTyp )
    {
        typOfBillingLumpSum = newTyp;
    }

    /**
     * Returns the number of the performance when charged for a lump sum
     *
     * @return Number the billing, or null, if there is none
     */
    public Number getLumpSumValue()
    {
        return lumpSumValue;
    }

    /**
     * Set the flat rate
     *
     * @param lumpSumValue A number for the billing
     */
    public void setLumpSumValue( Number lumpSumValue )
    {
        this.lumpSumValue = lumpSumValue;
    }

    /**
     * Return the flag, if a life cycle, which has been posted of the target status to with this action is toward simple subscriber
     * were visible
     *
     * @return true if a life cycle is displayed in the list for simple users
     */
    public boolean isVisibleForSimpleUsers()
    {
        return visibleForSimpleUsers;
    }

    /**
     * If it is set to true, a life cycle is visible for simple users, if the life cycle of the target status, of this Execute action.
     * was posted.
     *
     * @param newSetting should mean it
     */
    public void setVisibleForSimpleUsers( boolean newSetting )
    {
        visibleForSimpleUsers = newSetting;
    }

    /**
     * Return the value, if the processing type of the departure status for the access limit should be ignored.
     *
     * @return true, if the limit on the access to the life cycle is ignored with this action
     */
    public boolean isAccessRestricted()
    {
        return accessRestricted;
    }

    /**
     * Set, if this action should ignore the status restriction
     *
     * @param accessRestricted should mean it
     */
    public void setAccessRestricted( boolean accessRestricted )
    {
        this.accessRestricted = accessRestricted;
    }

    /**
     * Return true if this action requires an indication of text and recipients
     *
     * @return if text and recipients are required
     */
    public boolean isTextInputNeeded()
    {
        return textInputNeeded;
    }

    /**
     * Set, if this action should require the indication of recipients and texts
     *
     * @param textInputNeeded should mean it
     */
    public void setTextInputNeeded( boolean textInputNeeded )
    {
        this.textInputNeeded = textInputNeeded;
    }

    /**
     * Return false, if the data are not yet loaded / arrived. In this case it is sufficient for the right to create the action
     * & use the ActionID for fill orders. The name should not be used. The ResultingState can be specified, but does not need
     * to be filled.
     *
     * @return false = data not yet available
     */
    public boolean isValid()
    {
        // A deleted action is reported invalid even when the valid flag is still true.
        return valid && !deleted;
    }

    /**
     * Set if this object is valid:
     * By default, this object is assumed to be valid. In some cases, you can get them to bind objects but fill them later
     * with data. An example of this are Actions. At the beginning, only the ActionID is needed for the order of a life cycle, the
     * values can be loaded later. To not load unnecessarily for each object the values and under certain circumstances to one
     * sturm to lead to the server, it is only loaded when the values are needed.
     *
     * @param setting The status
     */
    @Override
    public void setValid( boolean setting )
    {
        // Only the valid flag changes here; a deleted action stays invalid whatever is set.
        valid = setting;
    }

    /**
     * Return the DB key of an action / status
     *
     * @return DB key
     */
    public int getObjectKey()
    {
        return actionId;
    }

    /**
     * compares two actions
     *
     * @param other other action
     * @return negative if smaller, 0 = equals, positive if greater
     */
    public int compareTo( ActionModel other )
    {
        // The same action id always compares equal, before any target status is read.
        if( getActionId() == other.getActionId() )
            return 0;

        // Different actions are ordered by the id of their target status, e.g. status 3 against
        // status 7 gives -4. Two actions with the same target status compare as 0 although their
        // ids differ, and an action without a target status throws NullPointerException here.
        return getResultingStatus().getStatusId() - other.getResultingStatus().getStatusId();
    }

    /**
     * Returns the unique key of the object
     *
     * @return unique key
     */
    public int getKey()
    {
        return getActionId();
    }


  public boolean isActionExecutableInBearbeitung()
  {
    // these action ids cannot be executed while the ticket is being processed
    switch( getActionId() )
    {
    case -34:
    case -20:
    case -19:
    case -13:
    case -12:
    case -7:
    case -2:
    case -1:
    case 5:
    case 7:
    case 8:
      return false;
    default:
      return true;
    }
  }

}
