/*
 * Splits the ticket fields, ticket attributes and reaStep fields registered with the plugin
 * managers into base and additional groups, caching the result in one shared instance built on
 * demand. A ticket field is a base field when it is registered and either appears in the Tickets
 * list of fields with own columns or has storage location info. Every other registered field is
 * additional. Attributes are split by the same rule, but only the additional ones are kept.
 * ReaStep fields are divided by a fixed set of seven built-in fields. Listeners drop the shared
 * instance whenever ticket or reaStep fields change, so the next get rebuilds it from current
 * registrations.
 */
package com.inet.helpdesk.ticketmanager.model;

import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Returns all fields/attributes registered via {@link DynamicExtensionManager} or
 * {@link ServerPluginManager} respectively. 
 *
 */
public class RegisteredTicketFieldsContainer
{

    /**
     * Null until the first get and again after any TicketField or ReaStepField registration
     * change.
     */
    private static RegisteredTicketFieldsContainer SHARED_INSTANCE;
    static
    {
        DynamicExtensionManager.getInstance().registerListener( TicketField.class, values -> SHARED_INSTANCE = null );
        DynamicExtensionManager.getInstance().registerListener( ReaStepField.class, values -> SHARED_INSTANCE = null );
    }

    /**
     * @return the shared instance containing all known fields
     */
    public static @Nonnull
    RegisteredTicketFieldsContainer get()
    {
        // Reads the field once into a local, so a listener resetting it between the check and the
        // return cannot make this method return null.
        RegisteredTicketFieldsContainer result = SHARED_INSTANCE;
        if( result == null )
        {
            SHARED_INSTANCE = result = new RegisteredTicketFieldsContainer();
        }
        return result;
    }

    private List<TicketField<Object>> baseFields;

    private List<TicketField<Object>> additionalFields;

    private List<TicketAttribute<Object>> additionalAttributes;

    private List<ReaStepField> reaStepAdditionalFields;
    
    private List<ReaStepField> reaStepDefaultFields;

    private RegisteredTicketFieldsContainer()
    {
        this( DynamicExtensionManager.getInstance().get( TicketField.class ), DynamicExtensionManager.getInstance().get( ReaStepField.class ),
              ServerPluginManager.getInstance().get( TicketAttribute.class ) );
    }

    private RegisteredTicketFieldsContainer( @Nonnull List<TicketField> registeredFields, @Nonnull List<ReaStepField> reaStepFields, @Nonnull List<TicketAttribute> registeredAttributes )
    {
        // This list is changed in place below: registered fields with storage location info are
        // added, and unregistered entries are removed by retainAll.
        List fieldWithValuesInOwnColumns = Tickets.getFieldsWithValuesInOwnColumns();
        
        registeredFields.stream()
                        .filter( f -> f.getStorageLocationInfo() != null )
                        .forEach( f-> fieldWithValuesInOwnColumns.add( f ) );
        // Example: registered {A, B, C}, column list {A, D}, and C has storage info. The list
        // becomes {A, D, C}, retainAll gives base {A, C}, and additional is {B}.
        fieldWithValuesInOwnColumns.retainAll( registeredFields );
        baseFields = Collections.unmodifiableList( fieldWithValuesInOwnColumns );
        List<TicketField<Object>> otherFields = new ArrayList( registeredFields );
        otherFields.removeAll( baseFields );
        this.additionalFields = Collections.unmodifiableList( otherFields );

        List<ReaStepField> reaStepFieldsCopy = new ArrayList<>( reaStepFields );
        List<ReaStepField> reaStepAdditionalFields = new ArrayList<>();
        // removeIf compares by identity and does two jobs at once: each non-built-in field is
        // appended to reaStepAdditionalFields and dropped from the copy. The copy is left holding
        // only those of the seven built-in fields that are registered, in registration order.
        reaStepFieldsCopy.removeIf( f -> {
            if (f == ReaStepVO.FIELD_DESC || f == ReaStepVO.FIELD_EMAIL_AN || f == ReaStepVO.FIELD_EMAIL_BCC || f == ReaStepVO.FIELD_EMAIL_CC 
                    || f == ReaStepVO.FIELD_EMAIL_IN    || f == ReaStepVO.FIELD_PROCESSING_TIME   || f == ReaStepVO.FIELD_USER_DISPLAY_NAME)
            {
                return false;
            }
            reaStepAdditionalFields.add( f );
            return true;
        } );
        this.reaStepAdditionalFields = Collections.unmodifiableList( reaStepAdditionalFields );
        this.reaStepDefaultFields = Collections.unmodifiableList( reaStepFieldsCopy );
        
        // Same column rule as for fields; the resulting column attributes only serve to subtract
        // them from the registered ones.
        List<TicketAttribute<?>> attributesWithValuesInOwnColumns = Tickets.getAttributesWithValuesInOwnColumn();
        registeredAttributes.stream()
                        .filter( f -> f.getStorageLocationInfo() != null )
                        .forEach( f -> attributesWithValuesInOwnColumns.add( f ) );
        attributesWithValuesInOwnColumns.retainAll( registeredAttributes );
        List<TicketAttribute<Object>> otherAttributes = new ArrayList( registeredAttributes );
        otherAttributes.removeAll( attributesWithValuesInOwnColumns );
        this.additionalAttributes = Collections.unmodifiableList( otherAttributes );
    }

    /**
     * All ticket fields from the ticket table.
     * 
     * @return a list of undeletable ticket fields
     */
    public List<TicketField<Object>> getBaseFields()
    {
        return baseFields;
    }

    /**
     * All plugin registered fields/columns for tickets.
     * 
     * @return a list of all plugin defined fields
     */
    public List<TicketField<Object>> getAdditionalFields()
    {
        return additionalFields;
    }

    /**
     * All column/fields including {@link #getBaseFields()} and {@link #getAdditionalFields()} combined.
     * 
     * @return a list of all available fields
     */
    public List<TicketField<Object>> getAllFields()
    {
        // A new list on every call, base fields first and then additional ones.
        List<TicketField<Object>> allFields = new ArrayList<>();
        allFields.addAll( baseFields );
        allFields.addAll( additionalFields );
        return Collections.unmodifiableList( allFields );
    }

    /**
     * Return all ReaStepFields which are provided from the plugin
     * @return List of ReaStepField
     */
    public List<ReaStepField> getReaStepAdditionalFields(){
        return reaStepAdditionalFields; 
    }
    /**
     * Return all ReaStepFields which are provided from the server
     * @return List of ReaStepField
     */
    public List<ReaStepField> getReaStepDefaultFields(){
        return reaStepDefaultFields;
    }
    /**
     * All plugin registered fields/columns for ticket attributes.
     * 
     * @return a list of all plugin defined attributes
     */
    public List<TicketAttribute<Object>> getAdditionalAttributes()
    {
        return additionalAttributes;
    }
}
