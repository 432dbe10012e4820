package com.inet.helpdesk.plugins.ticketprocess.server.api.model;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.model.general.RelativeOrAbsoluteDate;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Value reference to either specify a value or to specify another value which has to be evaluated later.
 */
@JsonData
@Immutable
public class ProcessValueReference<FIELDTYPE, VALUE>
{

    /**
     * Nothing in this class assigns it, so correctType always turns a zero referenceType into
     * TYPE_REFERENCE.
     */
    @Deprecated
    private transient boolean concreteValue;

    /**
     * 0 means the type was not set. correctType fills it in on first access.
     */
    private int referenceType;

    /**
     * A field value has been specified.
     */
    public static final int TYPE_CONCRETE = 1;

    /**
     * A value of a ticket has been specified.
     */
    public static final int TYPE_REFERENCE = 2;

    /**
     * The value of a certain ticket, taken from a certain field(1) plus a postfix(2) has been specified.
     * <ol>
     * <li>e.g. "supplier_name"</li>
     * <li>any string, e.g. " (company)"</li>
     * </ol>
     */
    public static final int TYPE_REFERENCE_WITH_SUFFIX = 3;

    private GUID parallelTicketId;

    /**
     * Not serialized. After deserialization it is null, and getValue rebuilds it from valueString.
     */
    private transient VALUE value;

    private TicketField<FIELDTYPE> field;

    /**
     * The JSON text of the value. For the suffix type it holds the JSON of the suffix string.
     * equals and hashCode compare this field, not value.
     */
    private String valueString;

    @SuppressWarnings( "unused")
    private ProcessValueReference()
    {
        // needed by JSON deserialization
    }

    /**
     * Creates a {@link ProcessValueReference} that specifies a concrete value
     *
     * @param <FIELDTYPE> the {@linkplain TicketField}'s type
     * @param <VALUE> the type of the value, not necessarily the same as the
     *            {@linkplain TicketField}'s value type
     * @param field the {@linkplain TicketField}
     * @param value the value
     * @return a new {@link ProcessValueReference}
     * @throws IllegalArgumentException if a date field gets no {@link RelativeOrAbsoluteDate}
     */
    public static <FIELDTYPE, VALUE> ProcessValueReference<FIELDTYPE, VALUE> createConcrete( TicketField<FIELDTYPE> field,
                                                                                             @Nonnull VALUE value )
    {
        ProcessValueReference<FIELDTYPE, VALUE> processValueReference = new ProcessValueReference<>();
        // Date values are stored as given, because they are RelativeOrAbsoluteDate objects and not
        // the field's Long type. Other values go through field.copyValue.
        if( isDateField( field ) )
        {
            if( value != null && !( value instanceof RelativeOrAbsoluteDate ) )
            {
                throw new IllegalArgumentException( "Must pass in a RelativeOrAbsoluteDate for dates!" );
            }
            processValueReference.value = value;
        }
        else
        {
            processValueReference.value = (VALUE)field.copyValue( (FIELDTYPE)value );
        }
        // The JSON text is built from the original value, not from the copy made above.
        processValueReference.valueString = value != null ? new Json().toJson( value ) : null;
        processValueReference.field = field;
        processValueReference.referenceType = TYPE_CONCRETE;
        return processValueReference;
    }

    /**
     * Creates a {@link ProcessValueReference} that references a value of another ticket.
     *
     * @param <FIELDTYPE> the ticket field's value type
     * @param <VALUE> The value type. This is <em>NOT</em> the ticket field's value type.
     * @param whichTicket the id of the referenced parallel ticket
     * @return a new {@link ProcessValueReference}
     */
    public static <FIELDTYPE, VALUE> ProcessValueReference<FIELDTYPE, VALUE> createReferencing( GUID whichTicket )
    {
        ProcessValueReference<FIELDTYPE, VALUE> processValueReference = new ProcessValueReference<>();
        processValueReference.parallelTicketId = whichTicket;
        processValueReference.referenceType = TYPE_REFERENCE;
        return processValueReference;
    }

    /**
     * Creates a {@link ProcessValueReference} that references a certain field of another ticket plus the given
     * postfix {@code value}.
     *
     * @param whichTicket the id of the referenced parallel ticket
     * @param field the field of the referenced ticket.
     * @param value string to append at the reference's value
     *
     * @return a new {@link ProcessValueReference}
     * @see #getReferenceType()
     * @see #TYPE_REFERENCE_WITH_SUFFIX
     */
    public static ProcessValueReference<String, String> createReferencingWithSuffix( GUID whichTicket,
                                                                                     TicketField<String> field,
                                                                                     String value )
    {
        ProcessValueReference<String, String> processValueReference = new ProcessValueReference<>();
        processValueReference.parallelTicketId = whichTicket;
        // Only the JSON text is set. getValue decodes the suffix lazily as the field's value type,
        // which is String here.
        processValueReference.valueString = value != null ? new Json().toJson( value ) : null;
        processValueReference.field = field;
        processValueReference.referenceType = TYPE_REFERENCE_WITH_SUFFIX;
        return processValueReference;
    }

    /**
     * Returns one of the constants {@link #TYPE_CONCRETE}, {@link #TYPE_REFERENCE}
     * or {@link #TYPE_REFERENCE_WITH_SUFFIX}.
     *
     * @return one of the constants
     */
    public int getReferenceType()
    {
        // Fills in a missing type before reading it, so callers never see 0.
        correctType();
        return referenceType;
    }

    /**
     * Tells whether the {@link ProcessValueReference} specifies a concrete value with {@link #getValue()}. If returns
     * {@code false}, {@link #getParallelTicketId()} can be used to get the parallel ticket reference.
     *
     * @return {@code true} if the {@link ProcessValueReference} specifies a concrete value
     */
    public boolean hasConcreteValue()
    {
        correctType();
        // The suffix type counts as concrete here and also as a reference in hasReferenceValue.
        return getReferenceType() == TYPE_CONCRETE || referenceType == TYPE_REFERENCE_WITH_SUFFIX;
    }

    /**
     * Tells whether the {@link ProcessValueReference} specifies a reference value with {@link #getParallelTicketId()}. If returns
     * {@code false}, {@link #getValue()} can be used to get the value.
     *
     * @return {@code true} if the {@link ProcessValueReference} specifies a reference value
     */
    public boolean hasReferenceValue()
    {
        correctType();
        return getReferenceType() == TYPE_REFERENCE || referenceType == TYPE_REFERENCE_WITH_SUFFIX;
    }

    /**
     * @return the id of the referenced parallel ticket
     * @throws UnsupportedOperationException if {@link #getReferenceType()} is {@link #TYPE_CONCRETE}
     */
    public GUID getParallelTicketId()
    {
        correctType();
        // Only TYPE_CONCRETE is rejected. The suffix type returns its ticket id.
        if( !hasReferenceValue() )
        {
            throw new UnsupportedOperationException( "This cannot be called for concrete values." );
        }
        return parallelTicketId;
    }

    /**
     * Returns the field value. Note that this is <em>NOT</em> {@linkplain TicketField}'s value type but the type of the
     * value that is saved in the concrete {@link ProcessValueReference}.
     *
     * @return the value
     * @throws UnsupportedOperationException if {@link #getReferenceType()} is {@link #TYPE_REFERENCE}
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public VALUE getValue()
    {
        correctType();
        // Only TYPE_REFERENCE is rejected. The suffix type returns its suffix string.
        if( !hasConcreteValue() )
        {
            throw new UnsupportedOperationException( "This cannot be called for future value references." );
        }
        // Decodes lazily from valueString. Date fields are decoded as RelativeOrAbsoluteDate and
        // not as the field's Long type.
        if( value == null )
        {
            Class valueType = field.getValueType();
            if( isDateField( field ) )
            {
                valueType = RelativeOrAbsoluteDate.class;
            }
            value = (VALUE)IOFunctions.fromJsonNullable( valueString, valueType );
        }
        return value;
    }

    private void correctType()
    {
        if( referenceType == 0 )
        {
            referenceType = concreteValue ? TYPE_CONCRETE : TYPE_REFERENCE;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // The type is normalized first, so an unset type hashes the same as the TYPE_REFERENCE it
        // stands for. The transient value is not part of the hash.
        correctType();
        final int prime = 31;
        int result = 1;
        result = prime * result + ( ( field == null ) ? 0 : field.hashCode() );
        result = prime * result + ( ( parallelTicketId == null ) ? 0 : parallelTicketId.hashCode() );
        result = prime * result + referenceType;
        result = prime * result + ( ( valueString == null ) ? 0 : valueString.hashCode() );
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings( "unchecked")
    @Override
    public boolean equals( Object obj )
    {
        // The types of both objects are normalized before they are compared.
        correctType();
        if( this == obj )
        {
            return true;
        }
        if( obj == null )
        {
            return false;
        }
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        ProcessValueReference other = (ProcessValueReference)obj;
        other.correctType();
        if( field == null )
        {
            if( other.field != null )
            {
                return false;
            }
        }
        else if( !field.equals( other.field ) )
        {
            return false;
        }
        if( parallelTicketId == null )
        {
            if( other.parallelTicketId != null )
            {
                return false;
            }
        }
        else if( !parallelTicketId.equals( other.parallelTicketId ) )
        {
            return false;
        }
        if( referenceType != other.referenceType )
        {
            return false;
        }
        if( valueString == null )
        {
            if( other.valueString != null )
            {
                return false;
            }
        }
        else if( !valueString.equals( other.valueString ) )
        {
            return false;
        }
        return true;
    }

    /**
     * Tells whether the field is a date field, i.e. a {@code Long} field that is edited as date or date-only value.
     *
     * @param field the field to check
     * @return {@code true} if the ticket field is a date value
     */
    public static boolean isDateField( TicketField<?> field )
    {
        Class<?> valueType = field.getValueType();
        // Only Long fields can be date fields. The field also needs a definition whose edit
        // display type is "datevalue" or "dateonlyvalue"; an unknown key gives false.
        if( valueType == Long.class )
        {
            TicketFieldDefinition def = Tickets.getFieldDefinitionByKey( field.getKey() );
            if( def != null )
            {
                if( def.getEditDefinition() != null && ( def.getEditDefinition().getDisplayType().equals( "datevalue" ) ||
                                                         def.getEditDefinition().getDisplayType().equals( "dateonlyvalue" ) ) )
                {
                    return true;
                }
            }
        }
        return false;
    }
}
