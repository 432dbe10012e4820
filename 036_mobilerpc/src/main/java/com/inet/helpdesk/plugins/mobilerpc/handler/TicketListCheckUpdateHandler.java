package com.inet.helpdesk.plugins.mobilerpc.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketDataConnector.GroupingParameter;
import com.inet.helpdesk.core.utils.SessionUtils;
import com.inet.helpdesk.data.GroupVersionID;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCLocalization;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCServerPlugin;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketListUpdateRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketListUpdateResponseData;
import com.inet.http.ClientMessageException;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Tells the mobile client whether the ticket list of a group changed since it read it: the group changed when its
 * highest ticket version or its number of tickets differs from what the client holds.
 */
public class TicketListCheckUpdateHandler extends AbstractMobileRPCHandler<TicketListUpdateRequestData, TicketListUpdateResponseData>
{
    /**
     * Command for the client.
     */
    public static final String COMMAND = "mobile_ticketlistcheckupdate";

    /**
     * Creates a new instance of TicketListCheckUpdateHandler.
     *
     * @param serverPlugin {@link MobileRPCServerPlugin}
     */
    public TicketListCheckUpdateHandler( MobileRPCServerPlugin serverPlugin )
    {
        super( serverPlugin );
    }

    @Override
    public String getCommand()
    {
        return COMMAND;
    }

    @Override
    protected TicketListUpdateResponseData handleRequest( HttpServletRequest request, TicketListUpdateRequestData input, MobileRPCLocalization localization )
            throws ClientMessageException, ServerDataException
    {
        int sessionId = SessionUtils.getIntSessionID( request );
        GroupingParameter params = new GroupingParameter( input.getFirstType(), input.getFirstId(),
                                                          input.getSecondType(), input.getSecondId() );
        GroupVersionID groupVersion = mobileRPCServerPlugin.getTicketDataConnector()
                        .getGroupVersion( params, mobileRPCServerPlugin.isOnlyMyResources( request ), input.isInquiries(), sessionId );
        if( groupVersion.getVersion() != input.getVersion() || groupVersion.getCount() != input.getCount() )
        {
            return new TicketListUpdateResponseData( TicketListUpdateResponseData.UPDATE_TYPE_GROUP );
        }
        return new TicketListUpdateResponseData( TicketListUpdateResponseData.UPDATE_TYPE_NONE );
    }

}
