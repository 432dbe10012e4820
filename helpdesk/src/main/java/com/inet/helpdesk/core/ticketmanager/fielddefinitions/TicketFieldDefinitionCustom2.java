/*
 * Binds Tickets.FIELD_CUSTOM_2 to the shared custom-field base class and passes the caller's
 * priority through unchanged; only the constructor is defined here, so all other behavior comes
 * from that base.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;

public class TicketFieldDefinitionCustom2 extends AbstractTicketFieldDefinitionForCustomFields
{

    /**
     * @param prio priority
     */
    public TicketFieldDefinitionCustom2(int prio)
    {
        super(Tickets.FIELD_CUSTOM_2, prio);
    }
}
