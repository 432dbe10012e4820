/*
 * Holds a ticket's free-text annotation as a string that defaults to empty. getValidOrDefaultValue
 * turns null into the empty string, and validate throws on null. A slave ticket shown to an end
 * user keeps its own annotation.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * The annotation (free text note) of a ticket
 */
public class TicketFieldAnnotation extends TicketField<String>
{

    /**
     * The field's key
     */
    public static final String KEY = "annotation";

    /**
     * Creates the field
     */
    public TicketFieldAnnotation()
    {
        super( KEY, "" );
    }

    @Override
    public String getValidOrDefaultValue( String value, GUID changedByGUID )
    {
        if( value == null )
        {
            return "";
        }
        // Only a non-null value reaches the parent's repair, together with the given GUID.
        return super.getValidOrDefaultValue( value, changedByGUID );
    }

    @Override
    public void validate( String value )
    {
        super.validate( value );
        BasicFieldValidation.throwIfNull( value );
    }

    @Override
    public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
    {
        return slave;
    }
}
