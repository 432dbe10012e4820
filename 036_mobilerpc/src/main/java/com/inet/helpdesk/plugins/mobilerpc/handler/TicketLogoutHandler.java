package com.inet.helpdesk.plugins.mobilerpc.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.utils.SessionUtils;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCLocalization;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCServerPlugin;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketLogoutData;
import com.inet.http.ClientMessageException;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Logs the session of the mobile client out of the tickets it is logged into.
 */
public class TicketLogoutHandler extends AbstractMobileRPCHandler<TicketLogoutData, Void>
{
    /**
     * Command for the client.
     */
    public static final String COMMAND = "mobile_ticketlogout";

    /**
     * Creates a new instance of TicketLogoutHandler.
     *
     * @param serverPlugin {@link MobileRPCServerPlugin}
     */
    public TicketLogoutHandler( MobileRPCServerPlugin serverPlugin )
    {
        super( serverPlugin );
    }

    @Override
    public String getCommand()
    {
        return COMMAND;
    }

    @Override
    protected Void handleRequest( HttpServletRequest request, TicketLogoutData input, MobileRPCLocalization localization )
            throws ClientMessageException, ServerDataException
    {
        int sessionId = SessionUtils.getIntSessionID( request );
        // no ticket ids: the session keeps no ticket open
        mobileRPCServerPlugin.getTicketDataConnector().logOutFromTicket( sessionId, new int[0] );
        return null;
    }

}
