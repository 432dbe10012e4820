/*
 * Ticket attribute under the key process.visitedactivities holding a list of GUIDs, read from the
 * master ticket for end-user views of a slave ticket.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.internal.fields;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.id.GUID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The list of visited activities for this ticket.
 */
public class TicketAttributeProcessVisitedActivities extends TicketAttribute<List<GUID>>
{

    public TicketAttributeProcessVisitedActivities()
    {
        super( "process.visitedactivities" );
    }

    @Override
    public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
    {
        return master;
    }

    @Override
    public List<GUID> copyValue( List<GUID> value )
    {
        if( value == null )
        {
            return null;
        }
        return new ArrayList<>( value );
    }

    @Override
    public List<GUID> getDefaultValue()
    {
        // Collections.emptyList is immutable, so code that adds entries must work on a list from
        // copyValue, which returns a new ArrayList for any non-null value.
        return Collections.emptyList();
    }

}
