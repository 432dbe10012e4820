/*
 * Registers a packet handler and an entry point with the plugin manager, then gives that handler
 * the ticket access provider. The order matters: registerExtension creates the handler and init
 * uses it, so registerExtension has to run first.
 */
package com.inet.helpdesk.plugins.grabaccess.server;

import com.inet.helpdesk.core.data.TicketAccessInformationsProvider;
import com.inet.helpdesk.core.servlets.rpc.PacketHandler;
import com.inet.helpdesk.plugin.PluginEntryPoint;
import com.inet.plugin.PluginClientConnect;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

/**
 * GrabAccess Server plugin
 */
@PluginInfo(id = "grabaccess", dependencies = "helpdesk", optionalDependencies="help", group = "tickets",
version = "21.10.801", icon = "com/inet/helpdesk/plugins/grabaccess/server/images/ticket_takeover_48.png")
public class GrabAccessServerPlugin implements ServerPlugin {

    /**
     * Created in registerExtension and read in init; it is null until registerExtension runs.
     */
    private GrabAccessPacketHandler handler;

    @Override
    public void init(final ServerPluginManager serverPluginManager) {
        final TicketAccessInformationsProvider ticketAccessDataProvider = serverPluginManager.getSingleInstance(TicketAccessInformationsProvider.class);
        // Would throw NullPointerException if init were called before registerExtension.
        handler.init(ticketAccessDataProvider);
    }

    @SuppressWarnings("nls")
    @Override
    public void registerExtension(final ServerPluginManager serverPluginManager) {
        handler = new GrabAccessPacketHandler();
        // The same instance is registered for both PacketHandler and PluginClientConnect, so both
        // share the provider it receives in init.
        serverPluginManager.register(PacketHandler.class, handler);
        serverPluginManager.register(PluginClientConnect.class, handler);
        serverPluginManager.register(PluginEntryPoint.class, new GrabAccessEntryPoint());
    }

    @Override
    public void restart() {
        // nothing to do
    }

    @Override
    public void reset() {
        // nothing to do
    }
}
