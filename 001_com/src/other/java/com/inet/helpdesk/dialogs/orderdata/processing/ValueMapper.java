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

/**
 * Util class to create a DataObjectDescription from a some values. Mainly used to get a readable or
 * translatable value from changed field in bundle mode.
 *
 */
public class ValueMapper
{

    /**
     * Returns a DataObjectDescription for the value before the change as a readable value for logging and for a
     * readable output on customer site.
     *
     * @param currentTicket the ticket model
     * @param changedField the ticket values which has changed during edit
     * @return the ordered object that described initial value
     * @throws IllegalStateException if there is a invalid data type
     */
    public static DataObjectDescription getInitialValue( TicketValues currentTicket, DbFieldValues changedField ) throws IllegalStateException
    {
        // For resource, priority, ITIL type and classification the initial value comes from the
        // ticket's current state, not from changedField.getInitialValue(). Only the customer and
        // all other fields use the stored initial value.
        if( changedField.isDbField( HelpDeskDialog.TBLAUF_RES ) ) {
            // The id is boxed so that getResource takes its Number branch and looks the resource
            // up in the data cache.
            return getResource( new Integer( currentTicket.getCurrentResourceId() ), currentTicket.getClientInstance()
                    .getDataCache() );
        } else if( changedField.isDbField( HelpDeskDialog.TBLAUF_PRIO ) ) {
            return getPriority( new Integer( currentTicket.getCurrentPriority() ), currentTicket.getClientInstance()
                    .getDataCache() );
        } else if( changedField.isDbField( HelpDeskDialog.TBLAUF_ITI ) ) {
            // The ITIL type is read straight from the ticket model, so no cache lookup is made. It
            // counts as valid while it is not deleted.
            ItilModel itil = currentTicket.getItilType();
            return new DataObjectDescription( itil.getItilId(), itil.getName(), !itil.isDeleted() );
        } else if( changedField.isDbField( HelpDeskDialog.TBLAUF_KLA ) ) {
            return getClassification( new Integer( currentTicket.getCurrentClassification() ), currentTicket
                    .getClientInstance().getDataCache() );
        } else {
            Object value = changedField.getInitialValue();
            if( changedField.isDbField( HelpDeskDialog.TBLUSER_GEB ) ) {
                return getCustomer( value, currentTicket.getClientInstance().getDataCache() );
            } else {
                // Returns null when the stored initial value is null.
                return createDataObjectDescriptionFrom( value );
            }
        }

    }

    /**
     * Returns a DataObjectDescription for the value after the change as a readable value for logging and for a
     * readable output on customer site.
     *
     * @param currentTicket the ticket model
     * @param changedField the ticket values which has changed during edit
     * @return the ordered object that described the current value
     * @throws IllegalStateException if there is a invalid data type
     */
    public static DataObjectDescription getCurrentValue( TicketValues currentTicket, DbFieldValues changedField ) throws IllegalStateException
    {
        // Unlike getInitialValue, every field starts from the new value held in changedField. It
        // may be a number, a DataObject or a model object.
        Object value = changedField.getValue();
        if( changedField.isDbField( HelpDeskDialog.TBLAUF_RES ) ) {
            return getResource( value, currentTicket.getClientInstance().getDataCache() );
        } else if( changedField.isDbField( HelpDeskDialog.TBLAUF_PRIO ) ) {
            return getPriority( value, currentTicket.getClientInstance().getDataCache() );
        } else if( changedField.isDbField( HelpDeskDialog.TBLAUF_ITI ) ) {
            return getItilType( value, currentTicket.getClientInstance().getDataCache() );
        } else if( changedField.isDbField( HelpDeskDialog.TBLAUF_KLA ) ) {
            return getClassification( value, currentTicket.getClientInstance().getDataCache() );
        } else if( changedField.isDbField( HelpDeskDialog.TBLUSER_GEB ) ) {
            return getCustomer( value, currentTicket.getClientInstance().getDataCache() );
        } else {
            // Returns null when the new value is null.
            return createDataObjectDescriptionFrom( value );
        }
    }

    /**
     * Create a dataObjectDescription object fom some dbvalue
     * @param value base object
     * @return the original object that knows the dbbase-id and the description
     */
    public static DataObjectDescription createDataObjectDescriptionFrom( Object value )
    {
        // A DataObject keeps its own key, display string and validity.
        if( value instanceof DataObject ) {
            return new DataObjectDescription( ((DataObject)value).getKeyValue(), ((DataObject)value).getValueString(),
                    ((DataObject)value).isValid() );
        } else if( value != null ) {
            // A Number keeps its int value as id and its text as description, e.g. Integer 42
            // gives id 42 and "42". intValue narrows wider types, so a Long above the int range
            // wraps.
            if( value instanceof Number ) {
                return new DataObjectDescription( ((Number)value).intValue(), value.toString() );
            } else {
                // Any other non-null value gets id 0 and its toString() as text, e.g. the String
                // "abc" gives id 0 and "abc".
                return new DataObjectDescription( 0, value.toString() );
            }
        } else {
            // Null in gives null out, so callers must handle a null description.
            return null;
        }
    }

    /**
     * Resolve the resource object that can be accessed by the getResource-method
     * @param key a key id of a dataObject,a resource object or a number with the id of resource
     * @param cache the cache manager for accessing the data
     * @return the dataObjectDescription for the resource
     * @throws IllegalStateException if the key is not valid or the resource is not to resolve
     */
    private static DataObjectDescription getResource( Object key, CachedDataDisposer cache ) throws IllegalStateException
    {
        // This is only read after a Number or DataObject key. The other branches return or throw.
        int resourceId = 0;
        if( key instanceof Number ) {
            resourceId = ((Number)key).intValue();
        } else if( key instanceof DataObject ) {
            resourceId = ((DataObject)key).getKeyValue();
        } else if( key instanceof Resource ) {
            // A Resource object is described directly without a cache lookup.
            return new DataObjectDescription( ((Resource)key).getResourceId(), ((Resource)key).getName(),
                    !((Resource)key).isDeleted() );
        } else {
            // A null key also ends here, and the message then reads "Invalid data type null".
            throw new IllegalStateException( "Invalid data type " + (key != null ? key.getClass().getName() + " " + key : "null") );
        }
        Resource res = cache.getResource( resourceId );
        // The description is valid exactly when the resource is not deleted.
        return new DataObjectDescription( res.getResourceId(), res.getName(), !res.isDeleted() );
    }

    /**
     * Resolve the dataObjectDescription for the priority
     * @param key a key id of a dataObject,a priiority object or a number with the id of priority
     * @param cache the cache manager for accessing the data
     * @return the dataObjectDescription for the priority
     * @throws IllegalStateException if the key is not valid or the priority is not to resolve
     */
    private static DataObjectDescription getPriority( Object key, CachedDataDisposer cache ) throws IllegalStateException
    {
        // Same key handling as getResource: a number or DataObject is resolved through the cache,
        // and a model object is used directly.
        int priorityId = 0;
        if( key instanceof Number ) {
            priorityId = ((Number)key).intValue();
        } else if( key instanceof DataObject ) {
            priorityId = ((DataObject)key).getKeyValue();
        } else if( key instanceof Priority ) {
            return new DataObjectDescription( ((Priority)key).getPriorityId(), ((Priority)key).getName(),
                    !((Priority)key).isDeleted() );
        } else {
            throw new IllegalStateException( "Invalid data type " + (key != null ? key.getClass().getName() + " " + key : "null") );
        }
        Priority prio = cache.getPriority( priorityId );
        return new DataObjectDescription( prio.getPriorityId(), prio.getName(), !prio.isDeleted() );

    }

    /**
     * Resolve the dataObjectDescription for the itiltype
     * @param key a key id of a dataObject,a itil type object or a number with the id of itil type
     * @param cache the cache manager for accessing the data
     * @return returns the dataObjectDescription for the itil-type
     * @throws IllegalStateException if the key is not valid or the itil-type is not to resolve
     */
    private static DataObjectDescription getItilType( Object key, CachedDataDisposer cache ) throws IllegalStateException
    {
        // Same key handling as getResource. The cache lookup is getItilTyp.
        int itilId = 0;
        if( key instanceof Number ) {
            itilId = ((Number)key).intValue();
        } else if( key instanceof DataObject ) {
            itilId = ((DataObject)key).getKeyValue();
        } else if( key instanceof ItilModel ) {
            return new DataObjectDescription( ((ItilModel)key).getItilId(), ((ItilModel)key).getName(),
                    !((ItilModel)key).isDeleted() );
        } else {
            throw new IllegalStateException( "Invalid data type " + (key != null ? key.getClass().getName() + " " + key : "null") );
        }
        ItilModel itil = cache.getItilTyp( itilId );
        return new DataObjectDescription( itil.getItilId(), itil.getName(), !itil.isDeleted() );

    }

    /**
     * Resolve the dataObjectDescription for the classification
     * @param key a key id of a dataObject,a classification object or a number with the id of classification
     * @param cache the cache manager for accessing the data
     * @return returns the dataObjectDescription for the classification
     * @throws IllegalStateException if the key is not valid or the classification is not to resolve
     */
    private static DataObjectDescription getClassification( Object key, CachedDataDisposer cache ) throws IllegalStateException
    {
        // Same key handling as getResource.
        int classificationId = 0;
        if( key instanceof Number ) {
            classificationId = ((Number)key).intValue();
        } else if( key instanceof DataObject ) {
            classificationId = ((DataObject)key).getKeyValue();
        } else if( key instanceof Classification ) {
            // The two-argument constructor is used here and below, so no validity flag is passed
            // for classifications.
            return new DataObjectDescription( ((Classification)key).getClassificationId(), ((Classification)key)
                    .getName() );
        } else {
            throw new IllegalStateException( "Invalid data type " + (key != null ? key.getClass().getName() + " " + key : "null") );
        }
        Classification classification = cache.getClassification( classificationId );
        return new DataObjectDescription( classification.getClassificationId(), classification.getName() );

    }

    /**
     * Resolve the dataObjectDescription for the customer
     * @param key a key id of a dataObject,a customer object or a number with the id of customer
     * @param cache the cache manager for accessing the data
     * @return returns the dataObjectDescription for the customer
     * @throws IllegalStateException if the key is not valid or the customer is not to resolve
     */
    private static DataObjectDescription getCustomer( Object key, CachedDataDisposer cache ) throws IllegalStateException
    {
        // Same key handling as getResource.
        int customerId = 0;
        if( key instanceof Number ) {
            customerId = ((Number)key).intValue();
        } else if( key instanceof DataObject ) {
            customerId = ((DataObject)key).getKeyValue();
        } else if( key instanceof Customer ) {
            return new DataObjectDescription( ((Customer)key).getCustomerId(), ((Customer)key).getName(), !((Customer)key)
                    .isDeleted() );
        } else {
            throw new IllegalStateException( "Invalid data type " + (key != null ? key.getClass().getName() + " " + key : "null") );
        }
        Customer customer = cache.getCustomer( customerId );
        return new DataObjectDescription( customer.getCustomerId(), customer.getName(), !customer.isDeleted() );
    }
}
