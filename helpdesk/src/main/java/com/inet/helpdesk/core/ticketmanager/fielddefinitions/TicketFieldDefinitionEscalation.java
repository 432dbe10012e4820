/*
 * Supplies the escalation column of the ticket list. The shown value is the escalation-time
 * attribute formatted as date and time. Sorting and grouping instead use the escalation target
 * time fetched from a timeline handler found through the plugin manager. That handler is looked up
 * lazily and cached in a field. Display strings can be parsed back to a timestamp in the client's
 * locale and time zone, and a traffic-light icon is derived from the escalation-light attribute.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeEscalationLight;
import com.inet.helpdesk.core.ticketmanager.timeline.TimelineDataHandler;
import com.inet.helpdesk.core.ticketmanager.ui.model.ByDateRangeSortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinitionHDCore;
import com.inet.helpdesk.shared.model.ticket.TicketTimelineInformations;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;

import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Comparator;
import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * ticket field for escalation data
 */
public class TicketFieldDefinitionEscalation extends TicketFieldDefinition implements TicketFieldDefinitionHDCore
{

    /**
     * Cached timeline handler; null until getHandler resolves it.
     */
    private TimelineDataHandler dataHandler = null;

    /**
     * default constructor
     *
     * @param prio the prio for sorting
     */
    public TicketFieldDefinitionEscalation( int prio )
    {
        // Keyed by the plain string "escalation" rather than by a ticket field object, so no typed
        // field backs this definition.
        super( TicketFieldDefinition.FIELD_GROUPING.TICKET, "escalation", true, true, prio );
    }

    /**
     * @return returns the timeline handler that is installed on this helpDesk.
     */
    @SuppressWarnings( "javadoc" )
    private TimelineDataHandler getHandler()
    {
        // Asks the plugin manager only while the cache is null; if the lookup itself returns null,
        // it is repeated on the next call.
        if( dataHandler == null )
        {
            ServerPluginManager spm = ServerPluginManager.getInstance();
            dataHandler = spm.getSingleInstance( TimelineDataHandler.class );
        }
        return dataHandler;
    }

    @Override
    public String getDisplayValue( TicketVO ticket )
    {
        // Reads the stored escalation time from the ticket attribute, not from the handler used
        // for sorting; a missing attribute gives no display value.
        Long value = ticket.getAttribute( Tickets.ATTRIBUTE_ESCALATION_TIME );
        if( value == null )
        {
            return null;
        }
        return DateTimeUtils.dateTimeToLongFormat( value );
    }

    @Override
    public @Nullable Object valueFromDisplayValue( @Nonnull String displayValue )
    {
        if( displayValue.isEmpty() )
        {
            return null;
        }
        else
        {
            try
            {
                // Uses medium date style and short time style in the thread's client locale and
                // time zone, so input must match what the client displays for that locale.
                DateFormat dateTimeFormat =
                    DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.SHORT, ClientLocale.getThreadLocale() );
                dateTimeFormat.setTimeZone( ClientTimezone.getTimeZone() );
                Date parsed = dateTimeFormat.parse( displayValue );
                return parsed.getTime();
            }
            catch( ParseException e )
            {
                // Text that does not parse is logged at debug level and treated like empty input,
                // returning null instead of throwing.
                HDLogger.debug( "Failed to parse escalation date display value: " + displayValue, e );
                return null;
            }
        }
    }

    /**
     * Get the escalation data
     *
     * @param ticket the ticket for escalation data
     * @return the escalationdata
     */
    private TicketTimelineInformations getEscalationData( TicketVO ticket )
    {
        // Returns whatever the handler reports for the ticket ID; a null result is mapped to
        // Long.MAX_VALUE by both sorting paths.
        return getHandler().getEscalationData( ticket.getID() );
    }

    @Override
    public URL getColumnIcon( Integer iconSize )
    {
        if( iconSize <= 16 )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/escalation_blue_16.png" );
        }
        if( iconSize <= 32 )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/escalation_blue_16@2x.png" );
        }
        return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/escalation_blue_16@3x.png" );
    }

    @Override
    public String getValueAsStringForIcon( TicketVO ticket )
    {
        // Returns the escalation light's enum name, or null when the ticket lacks the attribute.
        TicketAttributeEscalationLight.Value attribute = ticket.getAttribute( Tickets.ATTRIBUTE_ESCALATION_LIGHT );
        return attribute == null ? null : attribute.name();
    }

    @Override
    public URL getIconForValue( String valueAsString, int size )
    {
        // Maps the names from getValueAsStringForIcon to GIF images; the size is not used, and
        // empty or unknown names return null.
        if( StringFunctions.isEmpty( valueAsString ) )
        {
            return null;
        }
        if( TicketAttributeEscalationLight.Value.green.name().equals( valueAsString ) )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/escalation_green_16.gif" );
        }
        if( TicketAttributeEscalationLight.Value.yellow.name().equals( valueAsString ) )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/escalation_yellow_16.gif" );
        }
        if( TicketAttributeEscalationLight.Value.red.name().equals( valueAsString ) )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/escalation_red_16.gif" );
        }
        if( TicketAttributeEscalationLight.Value.attention.name().equals( valueAsString ) )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/escalation_attention.gif" );
        }
        return null;
    }

    @Override
    public SortGroupInformation getSortGroupInformation()
    {
        // Groups by escalation target time in date ranges; a ticket with no escalation data gets
        // Long.MAX_VALUE, the largest possible timestamp.
        return new ByDateRangeSortGroupInformation( null )
        {
            @Override
            protected Long getTimeStamp( TicketVO ticket )
            {
                return getEscalationData( ticket ) == null
                    ? Long.valueOf( Long.MAX_VALUE )
                    : Long.valueOf( getEscalationData( ticket ).getTargetTime() );
            }
        };
    }

    /**
     * Missing escalation data counts as Long.MAX_VALUE, so such tickets come after all tickets
     * with a real target; e.g. targets 100, none and 50 sort as 50, 100, none.
     */
    private long getComparableEscalationTargetTime( TicketVO ticket )
    {
        TicketTimelineInformations escalationData = getEscalationData( ticket );
        if( escalationData == null )
        {
            return Long.MAX_VALUE;
        }
        return escalationData.getTargetTime();
    }

    @Override
    public Comparator<TicketVO> getComparator()
    {
        // Ascending by target time; each comparison asks the handler for the data of both tickets.
        return ( t1, t2 ) -> Long.compare( getComparableEscalationTargetTime( t1 ), getComparableEscalationTargetTime( t2 ) );
    }

    @Override
    public @Nullable FieldSettingsType getDisplayType()
    {
        return FieldSettingsType.TYPE_DATE_TIME;
    }

}
