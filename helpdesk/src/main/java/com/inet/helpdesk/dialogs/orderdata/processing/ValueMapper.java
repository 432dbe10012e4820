/*
 * Turns ticket field values into DataObjectDescription objects holding an id, a display name and,
 * for most types, a validity flag, to show a changed field's old and new value. getInitialValue
 * and getCurrentValue branch on the database column a field belongs to. Resource, priority, ITIL
 * type, classification and customer values are resolved through the client's data cache, while any
 * other value goes through the generic createDataObjectDescriptionFrom. The private lookups accept
 * a plain number, a DataObject key or an already resolved model object, and throw
 * IllegalStateException for null or anything else.
 */
package com.inet.helpdesk.dialogs.orderdata.processing;

import com.inet.helpdesk.core.model.Classification;
import com.inet.helpdesk.core.model.Customer;
import com.inet.helpdesk.core.model.Priority;
import com.inet.helpdesk.core.model.Resource;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.dialogs.orderdata.TicketValues;
import com.inet.helpdesk.dialogs.orderdata.model.ItilModel;
import com.inet.helpdesk.shared.model.DataObjectDescription;

public class ValueMapper
{

	/**
	 * For resource, priority, ITIL type and classification the old value comes from the ticket's
	 * current state, not from the field; only the customer column and all other fields use the
	 * field's own initial value.
	 */
	public static DataObjectDescription getInitialValue( TicketValues currentTicket,
			DbFieldValues changedField ) throws IllegalStateException
	{
		if ( changedField.isDbField( HelpDeskDialog.TBLAUF_RES ) )
		{
			// The int id is boxed so the lookup takes its Number branch.
			return ValueMapper.getResource( new Integer( currentTicket.getCurrentResourceId() ),
					currentTicket.getClientInstance().getDataCache() );

		}
		else if ( changedField.isDbField( HelpDeskDialog.TBLAUF_PRIO ) )
		{
			return ValueMapper.getPriority( new Integer( currentTicket.getCurrentPriority() ),
					currentTicket.getClientInstance().getDataCache() );

		}
		else if ( changedField.isDbField( HelpDeskDialog.TBLAUF_ITI ) )
		{
			ItilModel itil = currentTicket.getItilType();
			// The ITIL type is taken straight from the ticket's model without a cache lookup, and
			// it counts as valid when it is not deleted.
			return new DataObjectDescription( itil.getItilId(), itil.getName(), !itil.isDeleted() );
		}
		else if ( changedField.isDbField( HelpDeskDialog.TBLAUF_KLA ) )
		{
			return ValueMapper.getClassification(
					new Integer( currentTicket.getCurrentClassification() ),
					currentTicket.getClientInstance().getDataCache() );
		}
		else
		{
			Object value = changedField.getInitialValue();
			if ( changedField.isDbField( HelpDeskDialog.TBLUSER_GEB ) )
			{
				return ValueMapper.getCustomer( value,
						currentTicket.getClientInstance().getDataCache() );
			}
			else
			{
				return ValueMapper.createDataObjectDescriptionFrom( value );
			}
		}
	}

	public static DataObjectDescription getCurrentValue( TicketValues currentTicket,
			DbFieldValues changedField ) throws IllegalStateException
	{
		// Every branch starts from the field's current value, so unlike getInitialValue the ITIL
		// type is looked up in the cache here.
		Object value = changedField.getValue();
		if ( changedField.isDbField( HelpDeskDialog.TBLAUF_RES ) )
		{
			return ValueMapper.getResource( value,
					currentTicket.getClientInstance().getDataCache() );
		}
		else if ( changedField.isDbField( HelpDeskDialog.TBLAUF_PRIO ) )
		{
			return ValueMapper.getPriority( value,
					currentTicket.getClientInstance().getDataCache() );
		}
		else
		{
			if ( changedField.isDbField( HelpDeskDialog.TBLAUF_ITI ) )
			{
				return ValueMapper.getItilType( value,
						currentTicket.getClientInstance().getDataCache() );
			}
			else if ( changedField.isDbField( HelpDeskDialog.TBLAUF_KLA ) )
			{
				return ValueMapper.getClassification( value,
						currentTicket.getClientInstance().getDataCache() );
			}
			else
			{
				if ( changedField.isDbField( HelpDeskDialog.TBLUSER_GEB ) )
				{
					return ValueMapper.getCustomer( value,
							currentTicket.getClientInstance().getDataCache() );
				}
				else if( "ProID".equals( changedField.getColumnName() ) && value instanceof DataObject ){
					return new DataObjectDescription( -333 , ((DataObject)value).getValueString(), ((DataObject)value).getDisplayString(), "", true);
				}
				else
				{
					return ValueMapper.createDataObjectDescriptionFrom( value );
				}
			}
		}
	}

	public static DataObjectDescription createDataObjectDescriptionFrom( Object value )
	{
		// Null gives null; a DataObject keeps its key, value string and validity; a number becomes
		// its int value plus its text, so a Double 3.7 gives id 3 and text "3.7"; any other object
		// gets id 0 and its toString text.
		if ( value instanceof DataObject )
		{
			return new DataObjectDescription( ( (DataObject)value ).getKeyValue(),
					( (DataObject)value ).getValueString(), ( (DataObject)value ).isValid() );
		}
		else if ( value != null )
		{
			if ( value instanceof Number )
			{
				return new DataObjectDescription( ( (Number)value ).intValue(), value.toString() );
			}
			else
			{
				return new DataObjectDescription( 0, value.toString() );
			}
		}
		else
		{
			return null;
		}
	}

	private static DataObjectDescription getResource( Object key, CachedDataDisposer cache )
			throws IllegalStateException
	{
		// The id stays 0 only until one of the two id branches sets it; a Resource is described
		// directly without touching the cache.
		int resourceId = 0;
		if ( key instanceof Number )
		{
			resourceId = ( (Number)key ).intValue();
		}
		else if ( key instanceof DataObject )
		{
			resourceId = ( (DataObject)key ).getKeyValue();
		}
		else if ( key instanceof Resource )
		{
			return new DataObjectDescription( ( (Resource)key ).getResourceId(), ( (Resource)key ).getName(), !( (Resource)key ).isDeleted() );
		}
		else
		{
			// The message carries the key's class name and value, or "null", so a bad caller is
			// easy to trace.
			throw new IllegalStateException( "Invalid data type " + ( key != null
					? key.getClass().getName() + " " + key : "null" ) );
		}
		Resource res = cache.getResource( resourceId );
		if ( res == null )
		{
			// no resource (a new request in the dispatch has resource id 0) or one the cache does
			// not know
			return new DataObjectDescription( resourceId, "" );
		}
		// A resource counts as valid when it is not deleted.
		return new DataObjectDescription( res.getResourceId(), res.getName(), !res.isDeleted() );
	}

	private static DataObjectDescription getPriority( Object key, CachedDataDisposer cache )
			throws IllegalStateException
	{
		// Same three-way key handling as getResource, but the result of the cache lookup is used
		// directly, with no separate branch for an unknown id.
		int priorityId = 0;
		if ( key instanceof Number )
		{
			priorityId = ( (Number)key ).intValue();
		}
		else if ( key instanceof DataObject )
		{
			priorityId = ( (DataObject)key ).getKeyValue();
		}
		else if ( key instanceof Priority )
		{
			return new DataObjectDescription( ( (Priority)key ).getPriorityId(), ( (Priority)key ).getName(), !( (Priority)key ).isDeleted() );
		}
		else
		{
			throw new IllegalStateException( "Invalid data type " + ( key != null
					? key.getClass().getName() + " " + key : "null" ) );
		}
		Priority prio = cache.getPriority( priorityId );
		return new DataObjectDescription( prio.getPriorityId(), prio.getName(), !prio.isDeleted() );
	}

	private static DataObjectDescription getItilType( Object key, CachedDataDisposer cache )
			throws IllegalStateException
	{
		int itilId = 0;
		if ( key instanceof Number )
		{
			itilId = ( (Number)key ).intValue();
		}
		else if ( key instanceof DataObject )
		{
			itilId = ( (DataObject)key ).getKeyValue();
		}
		else if ( key instanceof ItilModel )
		{
			return new DataObjectDescription( ( (ItilModel)key ).getItilId(), ( (ItilModel)key ).getName(), !( (ItilModel)key ).isDeleted() );
		}
		else
		{
			throw new IllegalStateException( "Invalid data type " + ( key != null
					? key.getClass().getName() + " " + key : "null" ) );
		}
		// The cached ITIL type's deleted flag is inverted into the validity flag, just as for
		// resources and priorities.
		ItilModel itil = cache.getItilTyp( itilId );
		return new DataObjectDescription( itil.getItilId(), itil.getName(), !itil.isDeleted() );
	}

	private static DataObjectDescription getClassification( Object key, CachedDataDisposer cache )
			throws IllegalStateException
	{
		int classificationId = 0;
		if ( key instanceof Number )
		{
			classificationId = ( (Number)key ).intValue();
		}
		else if ( key instanceof DataObject )
		{
			classificationId = ( (DataObject)key ).getKeyValue();
		}
		else if (key instanceof Classification)
		{
			// Classifications are described without a validity flag, both here and after the cache
			// lookup, unlike the other types.
			return new DataObjectDescription( ( (Classification)key ).getClassificationId(), ( (Classification)key ).getName() );
		}
		else
		{
			throw new IllegalStateException( "Invalid data type " + ( key != null
					? key.getClass().getName() + " " + key : "null" ) );
		}
		Classification classification = cache.getClassification( classificationId );
		return new DataObjectDescription( classification.getClassificationId(),
				classification.getName() );
	}

	private static DataObjectDescription getCustomer( Object key, CachedDataDisposer cache )
			throws IllegalStateException
	{
		int customerId = 0;
		if ( key instanceof Number )
		{
			customerId = ( (Number)key ).intValue();
		}
		else if ( key instanceof DataObject )
		{
			customerId = ( (DataObject)key ).getKeyValue();
		}
		else if(key instanceof Customer){
			// A Customer object is described as it is; a number or DataObject key is resolved
			// through the cache below.
			return new DataObjectDescription( ( (Customer)key ).getCustomerId(), ( (Customer)key ).getName(), !( (Customer)key ).isDeleted()  );
		}
		else
		{
			throw new IllegalStateException( "Invalid data type " + ( key != null
					? key.getClass().getName() + " " + key : "null" ) );
		}
		// A customer taken from the cache counts as valid when it is not deleted.
		Customer customer = cache.getCustomer( customerId );
		return new DataObjectDescription( customer.getCustomerId(), customer.getName(), !customer.isDeleted() );
	}

}
