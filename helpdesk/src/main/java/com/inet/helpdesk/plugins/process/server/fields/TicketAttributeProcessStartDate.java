/*
 * Defines the process start date ticket attribute, a millisecond Long kept in the ProcessStartDate
 * column of TBLBUENDEL. Before it is stored, the value is converted to a SQL Timestamp, and null
 * or 0 is stored as null. Validation rejects negative values, and end users see the master
 * ticket's value on slave tickets. A date-typed search tag, built once per instance, makes the
 * attribute searchable.
 */
package com.inet.helpdesk.plugins.process.server.fields;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.tickets.StorageLocationInfo;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.BasicFieldValidation;

import java.sql.Timestamp;

/**
 * Speicherung des Prozessstartdatum
 */
public class TicketAttributeProcessStartDate extends TicketAttribute<Long>
{
    public final static String KEY = "processstartdate";

    private final StorageLocationInfo<Long> storageLocationInfo = new StorageLocationInfo<Long>( StorageLocationInfo.DbTable.TBLBUENDEL, "ProcessStartDate" )
    {
        @Override
        public Object convertToValueToStore( Long fieldValue )
        {
            // Zero is treated like "no date", so clearing the attribute with either null or 0
            // leaves the column empty.
            if( fieldValue == null || fieldValue.longValue() == 0 )
            {
                return null;
            }
            return new Timestamp( fieldValue.longValue() );
        }
    };

    /**
     * Direkter Konstruktor der Klasse zum setzten aller nötigen Felder
     */
    public TicketAttributeProcessStartDate()
    {
        super( KEY, null );
    }

    /**
     * The tag is built once per instance and reused by every getSearchTag call.
     */
    private final SearchTag searchTag = createSearchTag();

    @Override
    public SearchTag getSearchTag()
    {
        return searchTag;
    }

    private static SearchTag createSearchTag()
    {
        // The display name is looked up on each call, so it reflects the current locale rather
        // than the one at construction.
        return new SearchTag( KEY, SearchDataType.Date, false, 100, KEY, false )
        {
            @Override
            public String getDisplayName()
            {
                return HDFieldDisplayNameProvider.getStaticTicketFieldDisplayName( KEY );
            }
        };
    }

    @Override
    public void validate( Long value )
    {
        super.validate( value );
        // null skips the range check, which allows the attribute to be cleared; 0 passes, and the
        // storage conversion turns it into null.
        if( value != null )
        {
            BasicFieldValidation.throwIfNegative( value.longValue() );
        }
    }

    @Override
    public StorageLocationInfo<Long> getStorageLocationInfo()
    {
        return storageLocationInfo;
    }

    @Override
    public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
    {
        return master;
    }
}
