/*
 * Handles the mobile_gethelpdesktitle packet command by throwing a ClientMessageException that
 * carries the server plugin's message under key mobile.onlytill23.10, so no title data is returned
 * and handle never completes normally.
 */
package com.inet.helpdesk.plugin.mobile;

import com.inet.helpdesk.core.servlets.rpc.AbstractPacketHandler;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.http.ClientMessageException;

import jakarta.servlet.http.HttpServletRequest;

public class HelpDeskTitleGetHandler extends AbstractPacketHandler<Void, Void> {

    @Override
    protected Void handle( HttpServletRequest request, Void data ) throws ClientMessageException
    {
        throw new ClientMessageException( HelpdeskServerPlugin.MSG_SERVER.getMsg( "mobile.onlytill23.10" ) );
    }

    @Override
    public String getCommand()
    {
        return "mobile_gethelpdesktitle";
    }

}
