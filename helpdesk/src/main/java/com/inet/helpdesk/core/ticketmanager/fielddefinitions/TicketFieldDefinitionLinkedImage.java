/*
 * Defines an icon-only ticket column that marks tickets linked to at least one other ticket.
 * Linked state comes only from isLinked, which reads the ticket's linked-ticket set. The icon
 * value, the comparator and the sort groups all call isLinked, so they always agree. The icon
 * passes through a string: getValueAsStringForIcon yields "true" or null, and getIconForValue maps
 * that back to the image.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.ByIDSortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroup;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinitionHDCore;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.StringFunctions;

import java.net.URL;
import java.util.Comparator;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A field that shows an icon if the ticket is linked to another.
 */
public class TicketFieldDefinitionLinkedImage extends TicketFieldDefinition implements TicketFieldDefinitionHDCore
{

    /**
     * Classpath resource used both as the column header icon and as the per-row marker, whatever
     * pixel size is asked for.
     */
    private static final String ICON = "/com/inet/helpdesk/images/ticketfield/ticket_link_16.png";

    /**
     * Creates an instance.
     */
    public TicketFieldDefinitionLinkedImage(int prio)
    {
        super( FIELD_GROUPING.TICKET, "linkedImage", false, true, prio );
    }

    @Override
    public String getLabel()
    {
        return Tickets.MSG.getMsg( ClientLocale.getThreadLocale(), "field.linkedimage" );
    }

    @Override
    public URL getColumnIcon( Integer px )
    {
        return getClass().getResource( ICON );
    }

    @Override
    public String getDisplayValue( TicketVO ticket )
    {
        // The column has no text value; the marker appears only through the icon methods below.
        return null;
    }

    @Override
    public String getValueAsStringForIcon( TicketVO ticket )
    {
        // Unlinked tickets give null rather than "false", so getIconForValue shows no icon for
        // them.
        if( !isLinked( ticket ) )
        {
            return null;
        }
        return String.valueOf( true );
    }

    @Override
    public URL getIconForValue( String value, int px )
    {
        if( StringFunctions.isEmpty( value ) )
        {
            return null;
        }
        // Only a value that parses as true, such as "true" or "TRUE", gets the icon; "false" or
        // any other text gets none.
        if( Boolean.parseBoolean( value ) )
        {
            return getClass().getResource( ICON );
        }
        return null;
    }

    @Override
    public Comparator<TicketVO> getComparator()
    {
        // Boolean.compare puts false before true, so in ascending order unlinked tickets come
        // first.
        return ( o1, o2 ) -> Boolean.compare( isLinked( o1 ), isLinked( o2 ) );
    }

    @Override
    public SortGroupInformation getSortGroupInformation()
    {
        // Group keys are String.valueOf(isLinked), so "true" or "false". The factory maps a key
        // back to a localized group name, with the boolean as the group's sort value.
        return new ByIDSortGroupInformation( "linkedImage", sortGroupKey -> {
            boolean isLinked = "true".equalsIgnoreCase( sortGroupKey );
            String displayName;
            if( isLinked )
            {
                displayName = Tickets.MSG.getMsg( "field.linkedimage.linked" );
            }
            else
            {
                displayName = Tickets.MSG.getMsg( "field.linkedimage.notlinked" );
            }
            return new SortGroup( displayName, isLinked, sortGroupKey );
        } )
        {
            @Override
            public String getSortGroupKey( TicketVO ticketVO )
            {
                return String.valueOf( TicketFieldDefinitionLinkedImage.isLinked( ticketVO ) );
            }
        };
    }

    /**
     * A null set and an empty set both count as not linked. For example, a ticket whose set is
     * {12} is linked, while one with an empty set is not.
     */
    static boolean isLinked( @Nonnull TicketVO ticket )
    {
        Set<Integer> linkedTickets = ticket.getLinkedTickets();
        return linkedTickets != null && !linkedTickets.isEmpty();
    }

    @Override
    public @Nullable FieldSettingsType getDisplayType()
    {
        // No field-settings type is reported for this column.
        return null;
    }
}
