/*
 * Holds the settings of one helpdesk action (name, billing, visibility, text input, deletion)
 * around a fixed action id, which also serves as its object key and its key. Validity combines an
 * explicit flag with the deleted flag. Ordering and the image name both read the resulting status,
 * so setResultingState must be called before getImageName or compareTo is used.
 */
package com.inet.helpdesk.core.model;

import com.inet.helpdesk.shared.model.Actions;

/**
 * Helpdesk action model getters
 *
 */
public class ActionModel implements Actions, ModelObject, Validatable, Comparable<ActionModel>
{

	private String name;
	private boolean deleted;
	private final int actionId;
	/**
	 * Starts true, so a new action counts as valid until setValid(false) or setDeleted(true) is
	 * called.
	 */
	private boolean valid = true;	
	private int typOfBilling;
	private Number lumpSumValue;
	private boolean intern;
	private boolean visibleForSimpleUsers;
	private boolean textInputNeeded;
	private StatusModel resultingStatus;
	private int typOfBillingLumpSum;
	
	public ActionModel( int actionId )
	{
		this.actionId = actionId;
	}
	
	@Override
	public String getName()
	{
		return name;
	}
	
	@Override
	public String toString()
	{
		return name;
	}
	
	public void setName( String name)
	{
		this.name = name;
	}
	
	public String getImageName()
	{
	  // Delegates to the resulting status, which stays null until setResultingState has been
	  // called.
	  return resultingStatus.getImageName();
	}
	
	/**
	 * get the id of the action
	 * @return Action id
	 */
	public int getActionId()
	{
		return actionId;
	}
	
	@Override
	public boolean isDeleted()
	{
		return deleted;
	}
	
	@Override
	public void setDeleted( boolean deleted )
	{
		this.deleted = deleted;
	}

	@Override
	public boolean isIntern()
	{
		return intern;
	}
	
	public void setIntern( boolean intern )
	{
		this.intern = intern;
	}
	
	public StatusModel getResultingStatus()
	{
		return resultingStatus;
	}
	
	/**
	 * Setter for the resulting status
	 * @param newValue the resulting status, must not be null
	 */
	public void setResultingState( StatusModel newValue )
	{
		// Rejecting null here keeps resultingStatus non-null once it has been set, which
		// getImageName and compareTo rely on.
		if( newValue == null )
		{
			throw new IllegalArgumentException( "null values not supported" );
		}
		this.resultingStatus = newValue;
	}


	public int getTypOfBilling() {
		return typOfBilling;
	}


	public void setTypOfBilling(int typOfBilling) {
		this.typOfBilling = typOfBilling;
	}


	public int getTypOfBillingLumpSum() {
		return typOfBillingLumpSum;
	}


	public void setTypOfBillingLumpSum(int typOfBillingLumpSum) {
		this.typOfBillingLumpSum = typOfBillingLumpSum;
	}


	public Number getLumpSumValue() {
		return lumpSumValue;
	}


	public void setLumpSumValue(Number lumpSumValue) {
		this.lumpSumValue = lumpSumValue;
	}


	public boolean isVisibleForSimpleUsers() {
		return visibleForSimpleUsers;
	}


	public void setVisibleForSimpleUsers(boolean visibleForSimpleUsers) {
		this.visibleForSimpleUsers = visibleForSimpleUsers;
	}


	public boolean isTextInputNeeded() {
		return textInputNeeded;
	}


	public void setTextInputNeeded(boolean textInputNeeded) {
		this.textInputNeeded = textInputNeeded;
	}

  public boolean isValid()
  {
    // A deleted action is never valid, whatever the valid flag says.
    return valid && !deleted;
  }

  @Override
  public void setValid( boolean valid )
  {
    this.valid = valid;
  }

  @Override
  public int getObjectKey()
  {
    return actionId;
  }

  @Override
  public int compareTo( ActionModel tomp )
  {
    // Equal action ids give 0 even if their statuses differ.
    if( getActionId() == tomp.getActionId() )
    {
      return 0;
    }

    // Orders by resulting status id: an action whose status id is 3 against one with 5 gives -2
    // and sorts first. Two different actions with the same status id compare as equal.
    return getResultingStatus().getStatusId() - tomp.getResultingStatus().getStatusId();
  }

  @Override
  public int getKey()
  {
    return getActionId();
  }

  public boolean isActionExecutableInBearbeitung()
  {
    // these action ids cannot be executed while the ticket is being processed
    switch( getActionId() )
    {
    // Any id listed here makes the method return false; every other id returns true.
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
