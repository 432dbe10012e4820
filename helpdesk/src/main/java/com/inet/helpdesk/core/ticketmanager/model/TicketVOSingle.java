/*
 * Holds one ticket's ID with its own copies of an attribute map and a field map, taken through
 * their copy methods when create is called. Each read goes to the matching map, and a non-null
 * value passes through the attribute's or field's copyValue before it is returned. Size, equality
 * and text combine the ID with both maps.
 */
package com.inet.helpdesk.core.ticketmanager.model;

import java.util.Set;

import javax.annotation.Nonnull;

import com.inet.cache.MemorySize;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;

/**
 * The values of one ticket as read: its attributes and its fields. It holds copies of the given values and
 * hands out copies, so it never changes.
 */
public class TicketVOSingle extends TicketVO implements MemorySize
{
    private final int                     id;

    private final MutableTicketAttributes attributes;

    private final MutableTicketData       data;

    private TicketVOSingle( int id, @Nonnull MutableTicketAttributes attributes, @Nonnull MutableTicketData data )
    {
        // These checks run before copying, so a null argument fails here with an
        // IllegalArgumentException rather than inside copy().
        if( attributes == null )
        {
            throw new IllegalArgumentException( "attributes must not be null" );
        }
        if( data == null )
        {
            throw new IllegalArgumentException( "data must not be null" );
        }
        this.id = id;
        // copy() passes each value through its field's copyValue, so how far this copy is separate
        // from the caller's depends on each field.
        this.attributes = attributes.copy();
        this.data = data.copy();
    }

    /**
     * @param id the ID of the ticket
     * @param attributes the attributes, copied
     * @param data the fields, copied
     * @return the ticket
     */
    public static TicketVOSingle create( int id, @Nonnull MutableTicketAttributes attributes, @Nonnull MutableTicketData data )
    {
        return new TicketVOSingle( id, attributes, data );
    }

    @Override
    public <VALUE> VALUE getAttribute( TicketAttribute<VALUE> attribute )
    {
        VALUE value = attributes.get( attribute );
        // A null result covers both an absent attribute and a stored null; hasAttributeKey tells
        // them apart.
        return value == null ? null : attribute.copyValue( value );
    }

    @Override
    public <VALUE> boolean hasAttributeKey( TicketAttribute<VALUE> attribute )
    {
        return attributes.containsAttribute( attribute );
    }

    @Override
    public @Nonnull Set<TicketAttribute<Object>> getIncludedAttributes()
    {
        return attributes.getIncludedAttributes();
    }

    @Override
    public <VALUE> VALUE getValue( TicketField<VALUE> field )
    {
        VALUE value = data.get( field );
        return value == null ? null : field.copyValue( value );
    }

    @Override
    public <VALUE> boolean hasFieldKey( TicketField<VALUE> field )
    {
        return data.containsKey( field );
    }

    @Override
    public @Nonnull Set<TicketField<Object>> getIncludedFields()
    {
        return data.getIncludedFields();
    }

    @Override
    public int getID()
    {
        return id;
    }

    @Override
    public long getSizeInMemory()
    {
        // Adds 16 bytes for this object's own overhead to the estimates of the two maps.
        return 16L + attributes.getSizeInMemory() + data.getSizeInMemory();
    }

    @Override
    public int hashCode()
    {
        // Only the ID is hashed, which agrees with equals because equal tickets share the ID;
        // tickets with the same ID but different values land in one bucket.
        return id;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( obj == null || getClass() != obj.getClass() )
        {
            return false;
        }
        TicketVOSingle other = (TicketVOSingle)obj;
        return id == other.id && attributes.equals( other.attributes ) && data.equals( other.data );
    }

    @Override
    public String toString()
    {
        return "Ticket " + id + ": " + attributes + " " + data;
    }
}
