/*
 * Defines the resubmission-date ticket field by handing its date attribute, a false flag and the
 * priority to the date field base class.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;

/**
 * Field definition for resubmission date.
 *
 */
public class TicketFieldDefinitionResubmission extends AbstractTicketFieldDefinitionWithDate
{
    public TicketFieldDefinitionResubmission( int prio )
    {
        super( Tickets.ATTRIBUTE_WIEDERVORLAGEDATE, false, prio );
    }
}
