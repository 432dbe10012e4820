package com.inet.helpdesk.ticketmanager.model;

import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationAfterWriteAction;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedReaStep;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.core.ticketmanager.model.operation.TicketOperationModel;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.WithAdditionalReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class representing changes to an existing or future ticket.
 */
public class OperationChangedTicketImpl implements OperationChangedTicket 
{
	/**
	 * For a new ticket this id comes from the model's id generator when the object is created.
	 */
	private final int ticketId;
	/**
	 * FieldsImpl, so that every change of a field drops the field-change rea step recorded for it.
	 */
	private final MutableTicketData newTicketData = new FieldsImpl();
	private final MutableTicketAttributes newTicketAttributes = new MutableTicketAttributes();
	private List<OperationNewReaStep> addedReaSteps = new ArrayList<OperationNewReaStep>();
	private List<OperationChangedReaStep> changedReaSteps = new ArrayList<OperationChangedReaStep>();
  private List<OperationAfterWriteAction> afterWriteOperations = new ArrayList<>();
	/**
	 * Null exactly when the ticket is new; isNew and the fallbacks in getFieldValue and
	 * getAttributeValue rely on this.
	 */
	private TicketVO oldTicket;
	@Nonnull
	private OperationModelImpl parentModel;
  /**
   * Field to the field-change rea step created for it. Lets a later change or revert of that field
   * remove the step again.
   */
  private Map<TicketField<?>, OperationNewReaStep> fieldChangeReaSteps = new HashMap<>();

	/**
	 * Constructor.
	 * 
	 * @param ticketId id of the ticket.
	 */
	private OperationChangedTicketImpl(int ticketId)
	{
		this.ticketId = ticketId;
	}

	/**
	 * Static constructor.
	 * 
	 * @param ticket of the ticket that should be worked on.
	 * @param model operation model where this ticket is taking part.
	 * @return a new working object fitting the creation parameters.
	 */
	public static OperationChangedTicket createForTicket( TicketVO ticket, OperationModelImpl model )
	{
		if( ticket == null )
		{
			throw new IllegalArgumentException( "ticket cannot be null!" );
		}
		OperationChangedTicketImpl ticket2 = new OperationChangedTicketImpl( ticket.getID() );
		ticket2.oldTicket = ticket;
		ticket2.parentModel = model;
		return ticket2;
	}

	/**
	 * static constructor.
	 * 
	 * @param ticketData initial data for the new ticket
	 * @param attributes initial data for the new ticket.
	 * @param model operation model where this ticket will take part.
	 * @return a new working object fitting the creation parameters.
	 */
	public static OperationChangedTicket createForNewTicket( MutableTicketData ticketData, MutableTicketAttributes attributes, OperationModelImpl model )
	{
		// Nothing is in fieldChangeReaSteps yet, so the putAll below removes no rea steps.
		OperationChangedTicketImpl ticket = new OperationChangedTicketImpl( model.getIdGenerator().generateNewTicketID() );
		ticket.newTicketData.putAll( ticketData );
		ticket.newTicketAttributes.putAll( attributes );
		ticket.parentModel = model;
		return ticket;
	}

	/** {@inheritDoc} */
	@Override
	public MutableTicketData getNewTicketData()
	{
		return newTicketData;
	}

	/** {@inheritDoc} */
	@Override
	public MutableTicketAttributes getNewTicketAttributes()
	{
		return newTicketAttributes;
	}

	/** {@inheritDoc} */
	@Override
	public List<OperationNewReaStep> getAddedReaSteps()
	{
		// Read-only view; add and remove steps through addReaStep and remove.
		return Collections.unmodifiableList( addedReaSteps );
	}

	/** {@inheritDoc} */
	@Override
	public OperationNewReaStep addReaStep( int actionId, @Nonnull MutableReaStepData fields, @Nullable MutableReaStepText text )
	{
	  MutableReaStepAttributes attributes = new MutableReaStepAttributes();
	  attributes.put( ReaStepVO.ATTRIBUTE_ACTION_ID, actionId );
	  return addReaStep( attributes, fields, text );
	}
	
	/** {@inheritDoc} */
  @Override
  public OperationNewReaStep addReaStep( @Nonnull MutableReaStepAttributes attributes, @Nonnull MutableReaStepData fields, @Nullable MutableReaStepText text )
  {

    Integer actionid = attributes.get( ReaStepVO.ATTRIBUTE_ACTION_ID );
    if( actionid == null )
    {
      throw new IllegalArgumentException( "ActionId must be specified in attributes!" );
    }
    // The caller's fields are put into the additional data when it is present. Otherwise they are
    // copied, so the defaults added below never change the caller's object. The attributes object
    // is not copied and receives the puts below.
    MutableReaStepData additionalReaStepData = WithAdditionalReaStepData.getAdditionalReaStepData();
    if( additionalReaStepData != null )
    {
      additionalReaStepData.putAll( fields );
      fields = additionalReaStepData;
    }
    else
    {
      fields = fields.copy();
    }
    // Both bundle ids are set before the user and processing-time defaults, and an invalid pair
    // fails before anything else is added.
    setBunIdAndBundleVisibleAttributeForNewReaStep( this, actionid, attributes );
    
    // defaults for user and processing time, if not already given
    if( !attributes.containsAttribute( ReaStepVO.ATTRIBUTE_USER_ID ) )
    {
      // The privileged account is stored as a null user id. With no logged-in user this throws
      // IllegalStateException.
      attributes.put( ReaStepVO.ATTRIBUTE_USER_ID, replaceWithNullIfPrivileged( getCurrentUserAccountOrThrowISE().getID() ) );
    }
    if( !fields.containsField( ReaStepVO.FIELD_PROCESSING_TIME ) )
    {
      // A step without a processing time gets zero effort.
      fields.put( ReaStepVO.FIELD_PROCESSING_TIME, ProcessingTime.ofEffort( 0 ) );
    }
    
    OperationNewReaStep step = new OperationNewReaStepImpl(
                                                  parentModel.getIdGenerator().generateNewReaStepID(),
                                                  attributes,
                                                  fields,
                                                  text );
            

    // Only added to this ticket; the step is not checked against existing steps.
    addedReaSteps.add( step );
    return step;
  }
	
	private GUID replaceWithNullIfPrivileged( GUID accountID )
	{
	  if( UserManager.PRIVILEGED_ACCOUNT_ID.equals( accountID ) )
	  {
	    return null;
	  }
	  return accountID;
	}

	/**
	 * Gets the current user account. If the current user account is {@code null}, an 
	 * {@code IllegalStateException} will be thrown.
	 * @return the current active {@link UserAccount} 
	 */
  public static UserAccount getCurrentUserAccountOrThrowISE() throws IllegalStateException
  {
    UserAccount account = UserManager.getInstance().getCurrentUserAccount();
    if ( account == null )
    {
      throw new IllegalStateException( "No user is logged in." );
    }
    return account;
  }

  /**
   * BunId and OrgBunID must be given together or not at all. If both are given, nothing here
   * changes them and bundle visibility is not set.
   */
  private void setBunIdAndBundleVisibleAttributeForNewReaStep( OperationChangedTicket ticket, int actionId, MutableReaStepAttributes attributes )
  {
    if( attributes.containsAttribute( ReaStepVO.ATTRIBUTE_ORG_BUN_ID ) || attributes.containsAttribute( ReaStepVO.ATTRIBUTE_BUN_ID ) )
    {
      if( !( attributes.containsAttribute( ReaStepVO.ATTRIBUTE_ORG_BUN_ID ) && attributes.containsAttribute( ReaStepVO.ATTRIBUTE_BUN_ID ) ) )
      {
          throw new IllegalArgumentException( "BunId and OrgBunID must be specified together, or none of both to use the default" );
        }
    }
    else if( ticket.isNew() )
    {
      // A new ticket has no bundle yet, so both ids are the ticket's own id.
      attributes.put( ReaStepVO.ATTRIBUTE_BUN_ID, ticket.getTicketId() );
      attributes.put( ReaStepVO.ATTRIBUTE_ORG_BUN_ID, ticket.getTicketId() );
    }
    else if( !ticket.isNew() )
    {
      // Visible in the bundle only if the ticket is the bundle master and the action is visible
      // for the bundle end user.
      attributes.put( ReaStepVO.ATTRIBUTE_BUNDLE_VISIBLE, ticket.getOldTicket().get().isMasterInBundle()
              && Actions.isVisibleForBundleEnduser( actionId ) );
      // Actions that move to the master are stored under the bundle id; all others stay on this
      // ticket. OrgBunID always keeps this ticket's own id.
      attributes.put( ReaStepVO.ATTRIBUTE_BUN_ID, Actions.isMoveReaStepWithActionFromBundleSlaveToMaster( actionId )
                  
                  ? ticket.getOldTicket().get().getBundleID() : ticket.getOldTicket().get().getID() );
      attributes.put( ReaStepVO.ATTRIBUTE_ORG_BUN_ID, ticket.getOldTicket().get().getID() );
    }
  }
  
  

	/** {@inheritDoc} */
	@Override
	public List<OperationChangedReaStep> getChangedReaSteps()
	{
		return Collections.unmodifiableList( changedReaSteps );
	}

	public OperationChangedReaStep changeReaStep(int reaStepId, int bunId) {
		// The cast holds because changeReaStep(int) only ever stores OperationChangedReaStepImpl.
		OperationChangedReaStep step = changeReaStep(reaStepId);
		((OperationChangedReaStepImpl)step).setBunId( bunId );

		
		return step;
		
	}
	
	/** {@inheritDoc} */
	@Override
	public OperationChangedReaStep changeReaStep(int reaStepId, MutableReaStepText text) {
		OperationChangedReaStep step = changeReaStep(reaStepId);
		// On an entry that already exists, this replaces any text set earlier.
		step.setText( text );
		
		return step;
		
	}

  /** {@inheritDoc} */
  @Override
  public OperationChangedReaStep changeReaStep( int reaStepId )
  {
    // check if RA2 already modified:
    Optional<OperationChangedReaStep> first = changedReaSteps.stream().filter(t->reaStepId == t.getReaStepId()).findFirst();
    if(first.isPresent()){
      return first.get();
    }
    // At most one entry per rea step id. Repeated calls return the same object, so changes add up.
    OperationChangedReaStep step = new OperationChangedReaStepImpl(reaStepId);
    
    changedReaSteps.add( step );
    return step;
  }

	/** {@inheritDoc} */
  @Override
	public List<OperationAfterWriteAction> getAfterWriteOperations() {
		// The live list, not a copy; callers add their after-write actions to it.
		return afterWriteOperations;
	}

	
	/* Internal functionality */
  /** {@inheritDoc} */
  @Override
	public Optional<TicketVO> getOldTicket() {
		return Optional.ofNullable(oldTicket);
	}

	/** {@inheritDoc} */
  @Override
	public boolean isNew() {
		return oldTicket == null;
	}

	/** {@inheritDoc} */
  @Override
	public <X> X getFieldValue(TicketField<X> field) {
		// A new value wins even when it is null. Otherwise an existing ticket falls back to its
		// old value, and a new ticket returns null.
		if ( newTicketData.containsKey(field)) {
			return newTicketData.get(field);
		}
		if (!isNew()) {
			return oldTicket.getValue(field);
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <X> X getAttributeValue(TicketAttribute<X> field) {
		if ( newTicketAttributes.containsAttribute(field)) {
			return (X) newTicketAttributes.get(field);
		}
		if (!isNew()) {
			return (X) oldTicket.getAttribute(field);
		}
		return null;
	}
	
	/** {@inheritDoc} */
  @Override
	public TicketOperationModel getParentModel() {
		return parentModel;
	}

	/** {@inheritDoc} */
  @Override
	public int getTicketId() {
		return ticketId;
	}
	
	
	/** {@inheritDoc} */
 @Override
 public void remove( OperationNewReaStep reaStep )
 {
   addedReaSteps.remove( reaStep );
 }

	/** {@inheritDoc} */
  @Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (isNew())
		{
			sb.append("New Ticket");
			// An id of -1 is left out of the text.
			if(this.ticketId!=-1)
			{
			  sb.append( " ID=" +this.ticketId);
			}
		}
		else
		{
			sb.append("Existing ticket "+ticketId);
		}
		sb.append("\n");
		sb.append("new Attributes: ").append( this.newTicketAttributes.toString() );
		sb.append("\n");
		sb.append("new Fields: ").append( this.newTicketData.toString() );
		sb.append("\n");
		sb.append("new ReaSteps: ").append( this.addedReaSteps.toString() );
		sb.append("\n");
    sb.append("modified ReaSteps: ").append( this.changedReaSteps.toString() );
    sb.append("\n");
    sb.append("AfterWrite-Operations: ").append( this.afterWriteOperations.size() );
		return sb.toString();
	}
  
  /**
   * Creates field-change rea steps only for existing tickets. Fields that already have a recorded
   * step are skipped, and the rest are handled in ascending sort priority, so their steps are
   * added in that order.
   */
  @Override
  public void createFieldChangeReaStepsIfNeeded( MutableReaStepData additionalReaStepData )
  {
    // no changes in new Ticket
    if( isNew() )
    {
      return;
    }
    // fields were modified--> create new reastep if needed:
    TicketVO old = getOldTicket().get();
    Set<TicketField<Object>> fieldsWeMayNeedReaStepFor = getNewTicketData().getIncludedFields();
    // skip those that do already contain an reastep
    // here it is possible to remove fields if the newTicket was reverted to old state.
    fieldsWeMayNeedReaStepFor.removeAll( fieldChangeReaSteps.keySet() );
    // no change in Field values
    if( fieldsWeMayNeedReaStepFor.isEmpty() )
    {
      return;
    }
    // sort fields after priority:
    List<TicketField<Object>> listSort = new ArrayList<>( fieldsWeMayNeedReaStepFor );
    Collections.sort( listSort, (o1, o2) -> Integer.compare( o1.getSortPrio(), o2.getSortPrio() ) );
    
    // only check fields that have been modified:
    for( TicketField<?> field : listSort )
    {
      createFieldChangeReaStepIfNeeded( field, additionalReaStepData );
    }

  }
  
  /**
   *  Check if the field was modified and add the fieldChange-ReaStep accordingly
   *  This will also register the ReaStep in he fieldChangeReaSteps map,
   *  so if later the field is reverted, the reastep will be deleted again (if still present)
   */
  
  private <VALUE> void createFieldChangeReaStepIfNeeded( TicketField<VALUE> field, MutableReaStepData additionalReaStepData )
  {
    // A field set back to its old value compares equal and gets no step.
    VALUE old = ((TicketVO)getOldTicket().get()).getFieldOrAttributeValue( field );
    VALUE newVal = getNewTicketData().get( field );
    if( !Objects.equals( old, newVal ) )
    {
      // hide system-fields:
      TicketFieldDefinition definition = Tickets.getFieldDefinitionByKey( field.getKey() );
      // Fields with SYSTEM visibility never get a field-change rea step.
      if( definition != null && definition.getVisibility() == TicketFieldDefinition.FIELD_VISIBILITY.SYSTEM )
      {
        return;
      }
      // field was modified--> find or create fieldChangedReastep
      OperationNewReaStep step = field.createStringFieldChangeReaStep( old, newVal, additionalReaStepData, this );
      // The field may return no step; then nothing is recorded and a later change has nothing to
      // remove.
      if( step != null )
      {
        fieldChangeReaSteps.put( field, step );
      }
    }
  }
  



  /**
   * implementation of {@link MutableTicketData}: changing fields and removing fields will trigger a check for
   * "fieldChange" ReaSteps.<br/>
   * if the value is still the same (after reverting all changes to this field), the RA will also be removed.
   */
  private class FieldsImpl extends MutableTicketData
  {

    @Override
    public <VALUE> void put( TicketField<VALUE> attribute, VALUE value )
    {
      beforePut( attribute, value );
      super.put( attribute, value );
    }

    @Override
    public void putAll( MutableTicketData fields )
    {
      // Every incoming field is checked against its current value before any of them is stored.
      fields.getIncludedFields().forEach( ( ta ) -> beforePut( ta, fields.get( ta ) ) );
      super.putAll( fields );
    }

    @Override
    public <VALUE> void putValidOrDefaultValue( TicketField<VALUE> field, VALUE value )
    {
      // Normalised first, so the check compares the value that will actually be stored.
      value = (VALUE)field.getValidOrDefaultValue( value, null );
      beforePut( field, value );
      super.putValidOrDefaultValue( field, value );
    }

    @Override
    public void remove( TicketField<?> field )
    {
      // Removal counts as changing the value to null.
      beforePut( field, null );
      super.remove( field );
    }

    /**
     * If the value differs from the stored one, the recorded field-change step for this field is
     * dropped from the map and from the added steps. createFieldChangeReaStepsIfNeeded can then
     * create it again for the final value. An equal value keeps the step.
     */
    private <VALUE> void beforePut( TicketField<VALUE> field, VALUE value )
    {
      // if the fields are identical--> nothing to do (if not--> reaStep needs to be updated)
      if( !Objects.equals( value, get( field ) ) )
      {
        OperationNewReaStep reaStep = fieldChangeReaSteps.get( field );
        if( reaStep != null )
        {
          fieldChangeReaSteps.remove( field );
          // remove the added reastep.
          addedReaSteps.remove( reaStep );
        }

      }
    }

  }
}
