/*
 * Defines the ticket target time, an integer number of minutes that is either positive or null
 * when unset, and that is left out of text search. Zero is turned into null before the base class
 * sees the value, while validate rejects zero and negative numbers. The value is shown as hours
 * and minutes.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.BasicFieldValidation;

public class TicketFieldTargetTime extends TicketField<Integer>
{
    public static final String KEY = "targettime";

    public TicketFieldTargetTime()
    {
        super( KEY, null, FieldTypeFactory.auto().withShowInTextSearch( false ) );
    }

    @Override
    public Integer getValidOrDefaultValue( Integer value, GUID changedByGUID )
    {
        // The null check must come first, because comparing a null Integer with 0 unboxes it and
        // throws.
        if( value != null && value == 0 )
        {
            // is never zero, just null
            value = null;
        }
        return super.getValidOrDefaultValue( value, changedByGUID );
    }

    @Override
    public void validate( Integer value )
    {
        super.validate( value );
        // null means the target time is not filled
        if( value != null )
        {
            BasicFieldValidation.throwIfZero( value );
            BasicFieldValidation.throwIfNegative( value );
        }
    }

    @Override
    public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle masterTicket, TicketVOSingle slaveTicket )
    {
        // usually the master value is used (major election)
        return masterTicket;
    }

    @Override
    public String valueToString( Integer fieldValue )
    {
        // Null is shown as an empty string, not as null.
        return targetTimeStringFrom( fieldValue );
    }

    @Override
    public int getFieldChangeReaStepActionId()
    {
        return -30;
    }

    // formats a number of minutes as hh:mm
    public static String targetTimeStringFrom( Number aktTargetTime )
    {
        if( aktTargetTime == null )
        {
            return "";
        }
        else
        {
            // Hours are not wrapped at 24 and are padded to at least two digits, e.g. 135 gives
            // "02:15" and 1500 gives "25:00".
            return String.format( "%02d:%02d", aktTargetTime.intValue() / 60, aktTargetTime.intValue() % 60 );
        }
    }
}
