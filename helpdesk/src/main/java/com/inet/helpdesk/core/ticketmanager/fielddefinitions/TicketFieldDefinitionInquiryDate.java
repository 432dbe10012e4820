package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;

/**
 * Ticket field for the inquiry date
 */
public class TicketFieldDefinitionInquiryDate extends AbstractTicketFieldDefinitionWithDate
{

    /**
     * Constructor
     * @param prio the display priority
     */
    public  TicketFieldDefinitionInquiryDate( int prio )
    {
        // Date field backed by the inquiry date attribute.
        super( Tickets.ATTRIBUTE_INQUIRY_DATE, true, prio);
        // The field is additionally made visible to end users.
        setVisibility( TicketFieldDefinition.FIELD_VISIBILITY.ENDUSER );
    }
    
}
