/*
 * Long ticket attribute under the key processstartdate, stored in the ProcessStartDate column of
 * the TBLBUENDEL table through its own storage info, which converts the value before writing.
 * Validation adds a non-negative check, the field type does not support null and stays out of text
 * search, and end-user views of a slave ticket read the master ticket.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.internal.fields;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.tickets.StorageLocationInfo;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.usersandgroups.api.BasicFieldValidation;

import java.sql.Timestamp;

/**
 * The start date of the process.
 */
public class TicketAttributeProcessStartDate extends TicketAttribute<Long>
{

    /**
     * The attribute key
     */
    public static final String KEY = "processstartdate";

    private final StorageLocationInfo<Long> storageLocationInfo = new StorageLocationInfo<Long>(
            StorageLocationInfo.DbTable.TBLBUENDEL, "ProcessStartDate" )
    {
        @Override
        public Object convertToValueToStore( Long fieldValue )
        {
            // Null and 0 are both stored as whatever the base conversion makes of null; any other
            // value is written as a Timestamp of that many milliseconds, e.g. 1000 becomes one
            // second after the epoch.
            if( fieldValue == null || fieldValue == 0 )
            {
                return super.convertToValueToStore( null );
            }
            return new Timestamp( fieldValue );
        }
    };

    public TicketAttributeProcessStartDate()
    {
        super( KEY, null, FieldTypeFactory.auto().withNullSupported( false ).withShowInTextSearch( false ) );
    }

    @Override
    public void validate( Long value )
    {
        super.validate( value );

        if( value != null )
        {
            BasicFieldValidation.throwIfNegative( value );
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
