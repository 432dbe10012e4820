/*
 * Integer ticket attribute under the key process.mainticketid, hidden from text search and read
 * from the master ticket for end-user views of a slave ticket. Its label is the raw key, not a
 * translated text.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.internal.fields;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;

/**
 * Ticket attribute with the ticket id of the main ticket.
 */
public class TicketAttributeProcessMainTicket extends TicketAttribute<Integer>
{
    public TicketAttributeProcessMainTicket()
    {
        super( "process.mainticketid", null, FieldTypeFactory.auto().withShowInTextSearch( false ) );
    }

    @Override
    public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
    {
        return master;
    }

    @Override
    public String getLabel()
    {
        return getKey();
    }
}
