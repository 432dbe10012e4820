/*
 * Returns the resource tree for the requesting session, filtered by the request's primary and
 * secondary type. The children are sent only when the server's version differs from the client's.
 */
package com.inet.helpdesk.plugins.mobilerpc.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.model.resource.Resource;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCLocalization;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCServerPlugin;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketGroupTreeRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketGroupTreeResponseData;
import com.inet.http.ClientMessageException;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Gets the complete Resource-Tree from the server if needed
 *
 */
public class TicketGroupTreeHandler extends AbstractMobileRPCHandler<TicketGroupTreeRequestData, TicketGroupTreeResponseData> {

    /**
     * the JSON RPC command
     */
    public static final String COMMAND = "mobile_getticketgrouptree";

    /**
     * Constructor
     *
     * @param mobileRPCServerPlugin
     */
    public TicketGroupTreeHandler(MobileRPCServerPlugin mobileRPCServerPlugin) {
        super(mobileRPCServerPlugin);
    }

    @Override
    protected TicketGroupTreeResponseData handleRequest(HttpServletRequest request, TicketGroupTreeRequestData input, MobileRPCLocalization localization)
            throws ClientMessageException, ServerDataException {
        
        ServerValuesConnector serverValuesConnector = mobileRPCServerPlugin.getServerValuesConnector();
        TicketGroupTreeResponseData rrd = new TicketGroupTreeResponseData();
        // Whether the tree is limited to the session's own resources is decided by the plugin from
        // the request.
        Resource resources = serverValuesConnector.getResources(mobileRPCServerPlugin.isOnlyMyResources(request), input.getPrimaryType(), input.getSecondaryType());
        // A null tree is reported to the client as an error rather than as an empty list.
        if (resources == null) {
            throw new ClientMessageException(localization.getTranslation("error.no_user_no_dispatcher_and_no_resources"), true);
        }
        
        int newVersion = resources.getVersion();
        rrd.setVersion(newVersion);
        // Example: a client sending version 7 while the server is at 7 receives only the version.
        // With the server at 8 it also receives the children, and should store 8 for its next
        // request.
        if (newVersion != input.getVersion()) {
            rrd.setResourceList(resources.getChildren());
        }
        
        return rrd;
    }

    @Override
    public String getCommand() {
        return COMMAND;
    }
    
}
