package com.inet.helpdesk.plugins.mobilerpc.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.core.utils.SessionUtils;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCLocalization;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCServerPlugin;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketLoginRequestData;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.http.ClientMessageException;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Sets a read ticket (status 103, processed) back to unread (status 100, submitted), the reverse of what
 * {@link TicketDetailsHandler} does when a ticket is opened.
 */
public class TicketSetUnreadHandler extends AbstractMobileRPCHandler<TicketLoginRequestData, Void>
{
    /**
     * Command for the client.
     */
    public static final String COMMAND = "mobile_ticketsetunread";

    /**
     * Creates a new instance of TicketSetUnreadHandler.
     *
     * @param serverPlugin {@link MobileRPCServerPlugin}
     */
    public TicketSetUnreadHandler( MobileRPCServerPlugin serverPlugin )
    {
        super( serverPlugin );
    }

    @Override
    public String getCommand()
    {
        return COMMAND;
    }

    @Override
    protected Void handleRequest( HttpServletRequest request, TicketLoginRequestData input, MobileRPCLocalization localization )
            throws ClientMessageException, ServerDataException
    {
        int sessionId = SessionUtils.getIntSessionID( request );
        int ticketId = input.getTicketId();

        TicketDataConnector dataConnector = mobileRPCServerPlugin.getTicketDataConnector();
        Ticket ticket = dataConnector.getTicket( ContextType.supporter, ticketId, TicketDataConnector.TicketText.NONE );
        if( ticket == null )
        {
            throw new ClientMessageException( localization.getTranslation( "error.ticket_does_not_exist" ), true );
        }
        if( !dataConnector.getTicketPermissionsInfo( ticket, sessionId, ContextType.supporter ).isEditable() )
        {
            throw new ClientMessageException( localization.getTranslation( "error.ticket_can_not_be_edited_anymore" ), true );
        }
        Integer statusId = (Integer)ticket.getValue( Field.TICKETDATA_STATUSID, Integer.class );
        if( statusId != null && statusId.intValue() == 103/*processed*/ )
        {
            dataConnector.changeTicketStatus( ticketId, 100/*submitted*/, TicketDetailsHandler.NO_MAILING_ACTION,
                                              TicketDataConnector.MailNotification.NEVER );
        }
        return null;
    }

}
