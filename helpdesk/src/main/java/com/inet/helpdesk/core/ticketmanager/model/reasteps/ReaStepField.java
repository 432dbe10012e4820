package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.annotations.InternalApi;
import com.inet.field.Field;
import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A field of the read step entries. Extends {@link Field}. The fields should be used to set entries in a
 * {@link MutableReaStepData}.
 *
 * @param <VALUE> of the field (e.g. User)
 */
@InternalApi
public abstract class ReaStepField<VALUE> extends Field<VALUE>
{

    /**
     * @param key of the field
     */
    public ReaStepField( String key )
    {
        this( key, null );
    }

    /**
     * @param key of the field
     * @param defaultValue default value
     */
    public ReaStepField( String key, VALUE defaultValue )
    {
        super( key, defaultValue, FieldTypeFactory.auto().withoutSearchTag() );
    }

    /**
     * @param key of the field
     * @param defaultValue default value
     * @param fieldTypeFactory the {@link FieldTypeFactory} that defines the field type
     */
    public ReaStepField( String key, VALUE defaultValue, FieldTypeFactory fieldTypeFactory )
    {
        super( key, defaultValue, fieldTypeFactory );
    }

    /**
     * @return the class of the values, as the field's class declares its type argument
     */
    @SuppressWarnings( "unchecked" )
    public Class<VALUE> getValueType()
    {
        java.lang.reflect.Type type = getGenericType();
        if( type instanceof java.lang.reflect.ParameterizedType )
        {
            type = ((java.lang.reflect.ParameterizedType)type).getRawType();
        }
        return (Class<VALUE>)(type instanceof Class ? type : Object.class);
    }

    @Override
    public String getLabel()
    {
        // The label comes from the message bundle under "reafield.<key>.label", for example
        // "reafield.reastepactionlabel.label", so every subclass key needs such an entry.
        return Tickets.MSG.getMsg( "reafield." + getKey() + ".label" );
    }

    /**
     * If the field needs to be related to a ticket change (as reastep) we need to create one
     *
     * @param oldFieldValue old value or null if not set
     * @param newFieldValue new value
     * @param ticket the related ticket that is updated
     * @return null if there is no need to add a reastep reated to this change. Else a operation to set the reavo
     */
    public OperationNewReaStep createFieldChangeReaStep( VALUE oldFieldValue, VALUE newFieldValue,
                                                         OperationChangedTicket ticket )
    {
        MutableReaStepData data = new MutableReaStepData();
        // The new reastep carries only this description, and its text is empty.
        data.put( ReaStepVO.FIELD_DESC, constructReaStepDescriptionForFieldChange( oldFieldValue, newFieldValue ) );

        // This base version always returns an operation; subclasses that must not log field
        // changes return null instead.
        return ticket.addReaStep( -22, data, MutableReaStepText.empty() );
    }

    /**
     * Constructs a nice description for the field change read step
     *
     * @param oldValue old value or null if not set
     * @param newValue value that will overwrite the old value
     * @return the desc for the read step for this field change
     */
    protected String constructReaStepDescriptionForFieldChange( @Nullable VALUE oldValue,
                                                                @Nullable VALUE newValue )
    {
        // A missing value shows as an empty side, e.g. "Status:  -> open" when there was no old
        // value.
        String oldStr = oldValue != null ? valueToString( oldValue ) : "";
        String newStr = newValue != null ? valueToString( newValue ) : "";

        String label = getLabel() + ": ";
        // Each side gets half of what 245 leaves after the label. Example: the label "Status: " (8
        // chars) gives max 118, so a 200-char value becomes its first 117 chars plus "...".
        int max = (245 - label.length()) / 2;

        if( oldStr.length() > max )
        {
            oldStr = oldStr.substring( 0, max - 1 ) + "...";
        }

        if( newStr.length() > max )
        {
            newStr = newStr.substring( 0, max - 1 ) + "...";
        }

        return label + oldStr + " -> " + newStr;
    }

    /**
     * Converts the field value into a string
     *
     * @param value value of the field. Should be not null (parameter will never be null)
     * @return a string for the field value (should be a short description, may not be null)
     */
    protected String valueToString( @Nonnull VALUE value )
    {
        // Subclasses override this to give a shorter text than toString; the base description
        // never passes null here.
        return value.toString();
    }
}
