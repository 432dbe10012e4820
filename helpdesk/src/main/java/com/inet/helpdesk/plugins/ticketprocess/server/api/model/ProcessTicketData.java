package com.inet.helpdesk.plugins.ticketprocess.server.api.model;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.model.general.RelativeOrAbsoluteDate;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.http.servlet.ClientLocale;
import com.inet.usersandgroups.api.FieldValidationException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * data that can be set throughout the ticket process: ticket fields either with their values or references
 * to other ticket processes values.
 */
@JsonData
public class ProcessTicketData
{

    /**
     * Generic types are erased here. get casts without checking, so callers must ask for the value
     * type that was stored.
     */
    private Map<TicketField<?>, ProcessValueReference<?, ?>> map;//type erased!

    /**
     * Creates an empty data object.
     */
    public ProcessTicketData()
    {
        map = new HashMap<>();
    }

    /**
     * @param <VALUE> The value type. This is <em>NOT</em> the field type.
     * @param field the field for which to save the value.
     * @param value the {@link ProcessValueReference}.
     * @throws FieldValidationException if a concrete non-date value is invalid for the field
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public <VALUE> void putRef( TicketField<VALUE> field, @Nonnull ProcessValueReference<?, ?> value )
    {
        // Only references with a concrete value are validated, which includes the suffix type.
        // Plain references are stored without any check.
        if( value.hasConcreteValue() )
        {
            // Date fields are skipped, because their value is a RelativeOrAbsoluteDate rather than
            // the field's own Long type.
            if( !ProcessValueReference.isDateField( field ) )
            {
                try
                {
                    ((TicketField)field).validate( value.getValue() );
                }
                catch( FieldValidationException ex )
                {
                    // The message is prefixed with the field label in the current thread's locale,
                    // in the form "<label>: <original message>".
                    throw new FieldValidationException( field.getLabel( ClientLocale.getThreadLocale() ) + ": " +
                                                        ex.getMessage(), ex );
                }
            }
        }
        // This replaces any earlier entry for the same field.
        map.put( field, value );
    }

    /**
     * @param <VALUE> The value type. This is <em>NOT</em> the field type.
     * @param field the field for which to save the value.
     * @param value the concrete value
     * @throws FieldValidationException if a date field gets no {@link RelativeOrAbsoluteDate} or the value is invalid
     */
    @SuppressWarnings("unchecked")
    public <VALUE> void put( TicketField<VALUE> field, Object value )
    {
        // Null is allowed. A wrong date type is reported here as FieldValidationException, before
        // createConcrete would raise IllegalArgumentException.
        if( ProcessValueReference.isDateField( field ) && value != null && !( value instanceof RelativeOrAbsoluteDate ) )
        {
            throw new FieldValidationException( "Must pass in a RelativeOrAbsoluteDate for dates!" );
        }
        putRef( field, ProcessValueReference.createConcrete( field, (VALUE)value ) );
    }

    /**
     * @param <FIELDTYPE> the field type
     * @param <VALUE> The value type. This is <em>NOT</em> the field type.
     * @param field the field
     * @return the value
     */
    @SuppressWarnings("unchecked")
    public <FIELDTYPE, VALUE> ProcessValueReference<FIELDTYPE, VALUE> get( TicketField<FIELDTYPE> field )
    {
        // Returns null when the field has no entry.
        return (ProcessValueReference<FIELDTYPE, VALUE>)map.get( field );
    }

    /**
     * Remove the specified field from this object's map
     *
     * @param field the field to remove
     */
    public void remove( TicketField<?> field )
    {
        map.remove( field );
    }

    /**
     * @param field the field to test
     * @return {@code true} if this map contains values (either concrete or
     *         references) for the given field
     */
    public boolean containsKey( TicketField<?> field )
    {
        return map.containsKey( field );
    }

    /**
     * Returns the set of fields that is included in this data object. This might be useful to copy all included values
     * into a new object.
     *
     * @return a new set that contains all fields that were saved; never {@code null}
     */
    public Set<TicketField<?>> getIncludedFields()
    {
        // Returns a new set, so callers may iterate it while changing this object.
        return new HashSet<>( map.keySet() );
    }

    /**
     * @see java.util.Map#isEmpty()
     * @return {@code true} if this data object is empty (does not contain any
     *         values/refs).
     */
    public boolean isEmpty()
    {
        return map.isEmpty();
    }

    /**
     * Creates a shallow clone of this object, e.g. copies all fields to a new {@code ProcessTicketData} instance.
     * @return a new instance with the same values as this one
     */
    public ProcessTicketData copy()
    {
        ProcessTicketData copy = new ProcessTicketData();
        // The copy is shallow: both objects share the same ProcessValueReference instances.
        copy.putAll( this );

        return copy;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ( ( map == null ) ? 0 : map.hashCode() );
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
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
        ProcessTicketData other = (ProcessTicketData)obj;
        if( map == null )
        {
            if( other.map != null )
            {
                return false;
            }
        }
        else if( !map.equals( other.map ) )
        {
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append( "ProcessTicketData:[" );
        sb.append( map.toString() ).append( "]" );
        return sb.toString();
    }

    /**
     * Adds all entries of the given object to this object's map.
     * @param ticketData The {@linkplain ProcessTicketData} whose entries should be added
     */
    public void putAll( ProcessTicketData ticketData )
    {
        // Entries for fields that already exist are overwritten by those of ticketData.
        map.putAll( ticketData.map );

    }

}
