package com.inet.helpdesk.plugins.mobilerpc.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.core.utils.SessionUtils;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCLocalization;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCServerPlugin;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketLoginRequestData;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.http.ClientMessageException;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Logs the session of the mobile client into a ticket that it may read, so that others see it in the ticket.
 */
public class TicketLoginHandler extends AbstractMobileRPCHandler<TicketLoginRequestData, Void>
{
    /**
     * Command for the client.
     */
    public static final String COMMAND = "mobile_ticketlogin";

    /**
     * Creates a new instance of TicketLoginHandler.
     *
     * @param serverPlugin {@link MobileRPCServerPlugin}
     */
    public TicketLoginHandler( MobileRPCServerPlugin serverPlugin )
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
        if( dataConnector.getTicketPermissionsInfo( ticket, sessionId, ContextType.supporter ).isReadable() )
        {
            dataConnector.logIntoTicket( ticketId, sessionId );
        }
        return null;
    }

}
