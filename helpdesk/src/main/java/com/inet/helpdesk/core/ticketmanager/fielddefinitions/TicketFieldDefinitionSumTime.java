package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.core.ticketfieldsettings.TicketFieldSettings;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinitionHDCore;

import javax.annotation.Nullable;

/**
 * Read-only field showing a ticket's summed time, which is treated as minutes.
 */
public class TicketFieldDefinitionSumTime extends TicketFieldDefinition implements TicketFieldDefinitionHDCore
{

    /**
     * Creates a new instance for the fixed ticket attribute {@link Tickets#ATTRIBUTE_SUM_TIME}.
     *
     * @param prio the priority for this field definition. Fields with a higher priority are sorted higher in list view.
     */
    public TicketFieldDefinitionSumTime( int prio )
    {
        super( Tickets.ATTRIBUTE_SUM_TIME, true, false, prio );
    }


    @Override
    public String getDisplayValue( TicketVO ticket )
    {
        // A sum of zero or less is shown as blank rather than "0:00".
        if( ticket.getSumTime() <= 0 )
        {
            return "";
        }
        // Shown as hours and two-digit minutes, so 135 becomes "2:15".
        return String.format( "%d:%02d", ticket.getSumTime() / 60, ticket.getSumTime() % 60 );
    }

    @Override
    public @Nullable FieldSettingsType getDisplayType()
    {
        return TicketFieldSettings.TYPE_OTHER;
    }
}
