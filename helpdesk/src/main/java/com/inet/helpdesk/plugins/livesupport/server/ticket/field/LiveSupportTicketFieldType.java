package com.inet.helpdesk.plugins.livesupport.server.ticket.field;

import com.inet.helpdesk.core.ticketmanager.model.MutableTicketAttributes;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;

import javax.annotation.Nonnull;

/**
 * The field stores the information if a ticket contains a live support part
 *
 */
public class LiveSupportTicketFieldType extends TicketAttribute<LiveSupportTicketFieldType.LiveSupportTicketType>
{
    public enum LiveSupportTicketType
    {
        Regular, LiveSupport, LiveSupportAI;
    }

    /**
     * The key of the TicketAttribute
     */
    public static final String KEY = "live-support-ticket-type";

    /**
     * The ticket attribute instance of this field type.
     */
    public static final TicketAttribute<LiveSupportTicketType> TICKET_TYPE = new LiveSupportTicketFieldType();

    public LiveSupportTicketFieldType()
    {
        super( KEY );
    }

    @Override
    public @Nonnull TicketVOSingle getValueSourceForSlaveTicketForEnduser( @Nonnull TicketVOSingle master,
                                                                           @Nonnull TicketVOSingle slave )
    {
        // For an end user, a slave ticket shows the master's live support type rather than its
        // own.
        return master;
    }

    @Override
    public LiveSupportTicketType copyValue( LiveSupportTicketType oldValue )
    {
        // Enum constants are immutable, so returning the same instance is a complete copy.
        return oldValue;
    }

    /**
     * Whether the ticket was created with a live support request and AI was used
     *
     * @param ticket the current ticket to check with
     * @return true if the user requested live support and AI is turned on
     */
    public static boolean isLiveSupportAI( TicketVO ticket )
    {
        // Calling equals on the constant means a ticket without this attribute yields false
        // instead of throwing.
        return LiveSupportTicketType.LiveSupportAI.equals( ticket.getAttribute( TICKET_TYPE ) );
    }

    /**
     * Whether the ticket was created with a live support request
     *
     * @param ticket the current ticket to check with
     * @return true if the user requested live support
     */
    public static boolean isLiveSupport( TicketVO ticket )
    {
        // Only an exact LiveSupport value matches; a LiveSupportAI ticket returns false here, so
        // callers wanting both must check both.
        return LiveSupportTicketType.LiveSupport.equals( ticket.getAttribute( TICKET_TYPE ) );
    }

    /**
     * Mark a ticket to be a live support request
     *
     * @param attributes the attributes of the ticket to modify
     * @param isAiMode true if AI is supposed to be turned on
     */
    public static void setHasLiveSupport( MutableTicketAttributes attributes, boolean isAiMode )
    {
        final LiveSupportTicketType value =
                isAiMode ? LiveSupportTicketType.LiveSupportAI : LiveSupportTicketType.LiveSupport;
        attributes.put( LiveSupportTicketFieldType.TICKET_TYPE, value );
    }

    /**
     * Mark a ticket to be a regular ticket
     *
     * @param attributes the attributes of the ticket to modify
     */
    public static void resetToRegularTicket( MutableTicketAttributes attributes )
    {
        // Regular is stored explicitly, so afterwards both isLiveSupport and isLiveSupportAI
        // return false.
        attributes.put( LiveSupportTicketFieldType.TICKET_TYPE, LiveSupportTicketType.Regular );
    }
}
