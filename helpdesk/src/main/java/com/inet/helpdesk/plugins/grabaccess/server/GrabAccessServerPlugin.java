/*
 * Registers the grab access server side with the plugin manager. A single GrabAccessPacketHandler
 * is created and registered both as a packet handler and as a client connect, and an entry point
 * supplies the client parts. The handler is created in registerExtension and configured in init,
 * so init only works after registerExtension has run.
 */
package com.inet.helpdesk.plugins.grabaccess.server;

import com.inet.helpdesk.core.data.TicketAccessInformationsProvider;
import com.inet.helpdesk.core.servlets.rpc.PacketHandler;
import com.inet.plugin.PluginEntryPoint;
import com.inet.plugin.PluginClientConnect;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

/**
 * Plugin to allow auditors to grab a given ticket
 * 
 */
@PluginInfo(id = "grabaccess", dependencies = "helpdesk", optionalDependencies = "help", group = "tickets", version = "23.10.422", icon = "com/inet/helpdesk/plugins/grabaccess/server/images/ticket_takeover_48.png")
public class GrabAccessServerPlugin implements ServerPlugin
{

    /**
     * Access to send the grab inquiry to the owner and the answer back.
     */
    private GrabAccessPacketHandler handler;

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager serverPluginManager )
    {
        // The handler needs this provider before its first LeaveTicket message, because
        // handleMessage looks up the ticket through it.
        TicketAccessInformationsProvider ticketAccessDataProvider = serverPluginManager.getSingleInstance( TicketAccessInformationsProvider.class );
        handler.init(ticketAccessDataProvider);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension( ServerPluginManager serverPluginManager )
    {
        handler = new GrabAccessPacketHandler();
        // The same instance is registered under both interfaces, so incoming messages and
        // per-session outgoing messages share one list of pending processes.
        serverPluginManager.register( PacketHandler.class, handler );
        serverPluginManager.register( PluginClientConnect.class, handler );
        serverPluginManager.register( PluginEntryPoint.class, new GrabAccessEntryPoint() );
    }

    /**
     * The handler's pending processes are not cleared here.
     */
    @Override
    public void reset() {
        // nothing to reset
    }

    @Override
    public void restart() {
        // nothing to restart
    }
}
