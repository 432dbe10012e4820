/*
 * Ticket attribute under the key process.activity holding a GUID, set up with an automatic field
 * type that is kept out of text search. For end-user views of a slave ticket the value is read
 * from the master ticket, copyValue hands back the same GUID instance, and the label comes from
 * the process message bundle.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.internal.fields;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.FieldDisplayNameProvider;

/**
 * Ticket field for the current activity in the process.
 */
public class TicketAttributeActivity extends TicketAttribute<GUID>
{
    public static final String KEY = "process.activity";

    public TicketAttributeActivity()
    {
        super( KEY, null, FieldTypeFactory.auto().withShowInTextSearch( false ) );
    }

    @Override
    public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
    {
        return master;
    }

    @Override
    public GUID copyValue( GUID value )
    {
        return value;
    }

    @Override
    public String getLabel()
    {
        return FieldDisplayNameProvider.getDisplayNameFor( TicketProcessManager.MSG, getKey() );
    }
}
