package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.core.ticketfieldsettings.TicketFieldSettings;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinitionHDCore;
import com.inet.http.servlet.ClientLocale;

import java.text.NumberFormat;
import java.util.Comparator;

import javax.annotation.Nullable;

/**
 * {@link TicketFieldDefinition} for the ticket id as HDCore.
 * 
 */
public class TicketFieldDefinitionTicketId extends TicketFieldDefinition implements TicketFieldDefinitionHDCore
{
    
    /**
     * Creates a new instance for the fixed ticket attribute {@link TicketVO#getID()}.
     * 
     * @param prio the priority for this field definition. Fields with a higher priority are sorted higher in list view.
     */
    public TicketFieldDefinitionTicketId( int prio )
    {
        // Uses the key "ticketid", which is not backed by a ticket attribute. The field is visible
        // to end users.
        super( FIELD_GROUPING.TICKET, "ticketid", true, false, prio );
        setVisibility( FIELD_VISIBILITY.ENDUSER );
    }
    
    @Override
    public String getDisplayValue(TicketVO ticket)
    {
        // Formatted with the client's locale, so 12345 may appear as "12,345" or "12.345". Sorting
        // uses the numeric comparator, not this text.
        return NumberFormat.getIntegerInstance( ClientLocale.getThreadLocale() ).format( ticket.getID() );
    }
    
    @Override
    public Comparator<TicketVO> getComparator()
    {
        // Integer.compare avoids the overflow that subtracting IDs could cause.
        return (t1, t2) -> Integer.compare( t1.getID(), t2.getID() );
    }
    
    @Override
    public @Nullable FieldSettingsType getDisplayType()
    {
        return TicketFieldSettings.TYPE_OTHER;
    }
}
