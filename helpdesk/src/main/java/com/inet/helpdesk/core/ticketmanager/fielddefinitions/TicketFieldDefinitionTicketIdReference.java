package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.core.ticketfieldsettings.TicketFieldSettings;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinitionHDCore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link TicketFieldDefinition} for the ticket id reference which is used in emails as HDCore field. 
 * 
 */
public class TicketFieldDefinitionTicketIdReference extends TicketFieldDefinition implements TicketFieldDefinitionHDCore
{
    
    /**
     * Creates a new instance for the fixed ticket attribute {@link TicketVO#getID()}.
     * 
     * @param prio the priority for this field definition. Fields with a higher priority are sorted higher in list view.
     */
    public TicketFieldDefinitionTicketIdReference( int prio )
    {
        // Has its own key, "ticketid-reference", separate from the plain ticket ID field. Unlike
        // that field, no end-user visibility is set here.
        super( FIELD_GROUPING.TICKET, "ticketid-reference", true, false, prio );
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayValue(@Nonnull TicketVO ticket)
    {
        // Shows the ticket ID in the form built for email subjects, not the locale-formatted
        // number.
        return Tickets.getTicketIDForEmailSubject( ticket.getID() );
    }

    @Override
    public @Nullable FieldSettingsType getDisplayType()
    {
        return TicketFieldSettings.TYPE_OTHER;
    }

}
