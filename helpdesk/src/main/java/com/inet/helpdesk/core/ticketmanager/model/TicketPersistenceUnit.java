package com.inet.helpdesk.core.ticketmanager.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The details of a ticket that have no column of their own: the JSON values of the additional fields and
 * attributes by key, and further properties. Stored as JSON in the ticket's details row.
 */
public class TicketPersistenceUnit
{
    private HashMap<String, String> properties;

    private HashMap<String, String> fields;

    /**
     * For the JSON deserialization
     */
    TicketPersistenceUnit()
    {
        this( null, null );
    }

    /**
     * @param properties further properties, can be null
     * @param fields the JSON values by key, can be null
     */
    public TicketPersistenceUnit( Map<String, String> properties, Map<String, String> fields )
    {
        this.properties = properties == null ? new HashMap<>() : new HashMap<>( properties );
        this.fields = fields == null ? new HashMap<>() : new HashMap<>( fields );
    }

    /**
     * @return empty details, used where the stored details are missing or can't be read
     */
    public static TicketPersistenceUnit createReplacementForCorruptedData()
    {
        return new TicketPersistenceUnit( null, null );
    }

    /**
     * @return the further properties
     */
    public HashMap<String, String> getProperties()
    {
        if( properties == null )
        {
            properties = new HashMap<>();
        }
        return properties;
    }

    /**
     * @return the JSON values by key
     */
    public HashMap<String, String> getFields()
    {
        if( fields == null )
        {
            fields = new HashMap<>();
        }
        return fields;
    }

    /**
     * Removes the keys whose value is null (or the JSON null), so a value set to null counts as not stored.
     */
    public void dropNullMappings()
    {
        getFields().values().removeIf( value -> value == null || "null".equals( value ) );
        getProperties().values().removeIf( Objects::isNull );
    }

    @Override
    public int hashCode()
    {
        return Objects.hash( getProperties(), getFields() );
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( !(obj instanceof TicketPersistenceUnit) )
        {
            return false;
        }
        TicketPersistenceUnit other = (TicketPersistenceUnit)obj;
        return getProperties().equals( other.getProperties() ) && getFields().equals( other.getFields() );
    }
}
