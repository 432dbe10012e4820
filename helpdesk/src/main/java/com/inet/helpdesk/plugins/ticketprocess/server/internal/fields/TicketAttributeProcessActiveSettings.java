/*
 * Ticket attribute under the key processactivesettings that holds a TicketProcessSettings value
 * and is constructed with only its key. End-user views of a slave ticket read the value from the
 * master ticket, and copyValue returns the same instance, so a change to it is seen by every
 * holder of that value.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.internal.fields;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcessSettings;

/**
 * The active settings of the process.
 */
public class TicketAttributeProcessActiveSettings extends TicketAttribute<TicketProcessSettings>
{
    public static final String KEY = "processactivesettings";

    public TicketAttributeProcessActiveSettings()
    {
        super( KEY );
    }

    @Override
    public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
    {
        return master;
    }

    @Override
    public TicketProcessSettings copyValue( TicketProcessSettings value )
    {
        return value;
    }
}
