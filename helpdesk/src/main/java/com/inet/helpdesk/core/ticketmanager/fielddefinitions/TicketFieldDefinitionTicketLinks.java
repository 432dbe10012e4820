/*
 * Shows a ticket's linked ticket IDs in the ticket list as one ascending, comma-separated text.
 * Tickets sort by how many links they have, not by the linked IDs themselves.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import java.util.Comparator;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.core.ticketfieldsettings.TicketFieldSettings;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinitionHDCore;

/**
 * The column of the ticket list that shows the IDs of the tickets linked with a ticket, sorted.
 */
public class TicketFieldDefinitionTicketLinks extends TicketFieldDefinition implements TicketFieldDefinitionHDCore
{
    /**
     * @param prio the sort priority of the column
     */
    public TicketFieldDefinitionTicketLinks( int prio )
    {
        super( FIELD_GROUPING.TICKET, Tickets.FIELD_LINKS, true, false, prio );
    }

    @Override
    public String getDisplayValue( TicketVO ticket )
    {
        Set<Integer> links = ticket.getLinkedTickets();
        // A null set and an empty set both show as an empty string, never as null.
        if( links == null || links.isEmpty() )
        {
            return "";
        }
        // The Integers sort as numbers, not as text, so the links {12, 3, 7} show as "3, 7, 12".
        return links.stream().sorted().map( String::valueOf ).collect( Collectors.joining( ", " ) );
    }

    @Override
    public Comparator<TicketVO> getComparator()
    {
        // Only the number of links is compared. Tickets with the same count are equal whatever
        // their IDs, and a ticket with no links sorts before one with two.
        return ( t1, t2 ) -> Integer.compare( size( t1 ), size( t2 ) );
    }

    private static int size( TicketVO ticket )
    {
        Set<Integer> links = ticket.getLinkedTickets();
        // A null set counts as zero links, which matches the empty display in getDisplayValue.
        return links == null ? 0 : links.size();
    }

    @Override
    public @Nullable FieldSettingsType getDisplayType()
    {
        return TicketFieldSettings.TYPE_OTHER;
    }
}
