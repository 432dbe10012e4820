/*
 * Describes the deadline column of the ticket list. The edit definition moves the deadline between
 * the ticket and a map of form strings. updateCurrentValue writes it as decimal text, or an empty
 * string when there is none. updateTicketData reads the same key back, clearing the deadline on
 * empty text and storing a Long otherwise. getValueAsStringForIcon turns the deadline-light
 * attribute into its enum name, and getIconForValue maps that name back to an image. The column
 * header icon is chosen by requested pixel size.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketfieldsettings.ConfigurableMandatoryField;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeDeadlineLight;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;

import java.net.URL;
import java.util.Map;

/**
 * ticket field for deadline
 */
public class TicketFieldDefinitionDeadline extends AbstractTicketFieldDefinitionWithDate
                                              implements ConfigurableMandatoryField<Long>
{
    /**
     * default constructor
     *
     * @param prio the prio for sorting
     */
    public TicketFieldDefinitionDeadline( int prio )
    {
        // Registers the definition for the deadline ticket field with the sort priority given by
        // the caller; getField returns this same field.
        super( Tickets.FIELD_DEADLINE, true, false, prio );
    }

    @Override
    public URL getColumnIcon( Integer iconSize )
    {
        // Picks the header icon by size: up to 16 gives the base image, 17 to 32 the @2x image,
        // and anything larger the @3x image, so 24 yields @2x.
        if( iconSize <= 16 )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/column_deadline_16.png" );
        }
        if( iconSize <= 32 )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/column_deadline_16@2x.png" );
        }
        return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/column_deadline_16@3x.png" );
    }

    @Override
    public FieldEditDefinition getEditDefinition()
    {
        return new FieldEditDefinition( this )
        {
            @Override
            public void updateTicketData( MutableTicketData ticketData, Map<String, String> values )
            {
                // A missing key leaves the ticket's deadline untouched, while an empty string
                // clears it, so a form that omits the field does not erase an existing deadline.
                String deadlineVal = values.get( getFieldKey() );
                if( deadlineVal != null )
                {
                    if( StringFunctions.isEmpty( deadlineVal ) )
                    {
                        ticketData.put( Tickets.FIELD_DEADLINE, null );
                    }
                    else
                    {
                        // The text must be a plain decimal number as written by
                        // updateCurrentValue, e.g. "12345" becomes 12345L; any other text makes
                        // Long.valueOf throw NumberFormatException.
                        ticketData.put( Tickets.FIELD_DEADLINE, Long.valueOf( deadlineVal ) );
                    }
                }
            }

            @Override
            public void updateCurrentValue( TicketVO ticket, GUID ownerId, Map<String, String> values )
            {
                // With no ticket, or a ticket without a deadline, the form gets an empty string,
                // which updateTicketData would read back as clearing the deadline.
                if( ticket != null )
                {
                    Long deadline = ticket.getDeadline();
                    if( deadline == null )
                    {
                        values.put( getFieldKey(), "" );
                    }
                    else
                    {
                        values.put( getFieldKey(), String.valueOf( deadline ) );
                    }
                }
                else
                {
                    values.put( getFieldKey(), "" );
                }
            }

            @Override
            public String getFieldKey()
            {
                // Delegates to the outer definition so the edit form and the column use one key.
                return TicketFieldDefinitionDeadline.this.getKey();
            }

            @Override
            public String getDisplayType()
            {
                return "datevalue";
            }

            @Override
            public String getDisplayName()
            {
                return TicketFieldDefinitionDeadline.this.getDisplayName();
            }
        };
    }

    @Override
    public String getValueAsStringForIcon( TicketVO ticket )
    {
        // Yields the light's enum name, e.g. "yellow", for getIconForValue to map; null when the
        // ticket has no such attribute.
        TicketAttributeDeadlineLight.Value attribute = ticket.getAttribute( Tickets.ATTRIBUTE_DEADLINE_LIGHT );
        return attribute == null ? null : attribute.name();
    }

    @Override
    public URL getIconForValue( String valueAsString, int size )
    {
        // Matches the enum names from getValueAsStringForIcon; empty input and unknown names
        // return null, so no icon is shown. The size argument is not used, and each icon is a
        // 16-pixel GIF.
        if( StringFunctions.isEmpty( valueAsString ) )
        {
            return null;
        }
        if( TicketAttributeDeadlineLight.Value.green.name().equals( valueAsString ) )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/deadline_gruen_16.gif" );
        }
        if( TicketAttributeDeadlineLight.Value.yellow.name().equals( valueAsString ) )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/deadline_yellow_16.gif" );
        }
        if( TicketAttributeDeadlineLight.Value.red.name().equals( valueAsString ) )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/deadline_red_16.gif" );
        }
        if( TicketAttributeDeadlineLight.Value.attention.name().equals( valueAsString ) )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/deadline_bomb_16.gif" );
        }
        return null;
    }

    @Override
    public TicketField<Long> getField()
    {
        return Tickets.FIELD_DEADLINE;
    }

}
