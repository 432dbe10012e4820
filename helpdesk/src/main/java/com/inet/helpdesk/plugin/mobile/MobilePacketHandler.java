/*
 * Answers the mobile_init packet command only by throwing a ClientMessageException whose text is
 * the server plugin's message for key mobile.onlytill23.10, so handle never returns normally;
 * getCommand exposes the command name kept in COMMAND.
 */
package com.inet.helpdesk.plugin.mobile;

import com.inet.helpdesk.core.servlets.rpc.AbstractPacketHandler;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.http.ClientMessageException;

import jakarta.servlet.http.HttpServletRequest;

public class MobilePacketHandler extends AbstractPacketHandler<Void, Void> {

    private static final String COMMAND = "mobile_init";

    /**
     * {@inheritDoc}
     */
    @Override
    protected Void handle( HttpServletRequest req, Void data ) throws ClientMessageException
    {
        throw new ClientMessageException( HelpdeskServerPlugin.MSG_SERVER.getMsg( "mobile.onlytill23.10" ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCommand()
    {
        return COMMAND;
    }

}
