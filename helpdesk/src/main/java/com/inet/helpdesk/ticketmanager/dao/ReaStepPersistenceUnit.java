package com.inet.helpdesk.ticketmanager.dao;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The details of a step that have no column of their own: the JSON values of the additional step fields by
 * key. Stored as JSON in tblReaStepBinary under the key "reastepdetails".
 */
public class ReaStepPersistenceUnit
{
    private HashMap<String, String> fields;

    /**
     * For the JSON deserialization
     */
    ReaStepPersistenceUnit()
    {
        this( null );
    }

    /**
     * @param fields the JSON values by key, can be null
     */
    public ReaStepPersistenceUnit( Map<String, String> fields )
    {
        this.fields = fields == null ? new HashMap<>() : new HashMap<>( fields );
    }

    /**
     * @return empty details, used where the stored details are missing or can't be read
     */
    public static ReaStepPersistenceUnit createReplacementForCorruptedData()
    {
        return new ReaStepPersistenceUnit( null );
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

    @Override
    public int hashCode()
    {
        return Objects.hashCode( getFields() );
    }

    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof ReaStepPersistenceUnit && getFields().equals( ((ReaStepPersistenceUnit)obj).getFields() );
    }
}
