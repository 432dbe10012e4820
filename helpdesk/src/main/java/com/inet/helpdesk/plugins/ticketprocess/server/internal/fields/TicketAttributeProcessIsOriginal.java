/*
 * Boolean ticket attribute under the key process.isoriginal whose default is TRUE, so a ticket
 * with no stored value counts as original; end-user views of a slave ticket read the value from
 * the master ticket.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.internal.fields;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;

/**
 * Tracks if the process is still the original one.
 */
public class TicketAttributeProcessIsOriginal extends TicketAttribute<Boolean>
{

    public TicketAttributeProcessIsOriginal()
    {
        super( "process.isoriginal" );
    }

    @Override
    public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
    {
        return master;
    }

    @Override
    public Boolean getDefaultValue()
    {
        return Boolean.TRUE;
    }

}
