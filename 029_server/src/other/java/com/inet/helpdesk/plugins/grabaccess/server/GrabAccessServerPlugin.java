/*
 * Declares the grabaccess plugin's metadata in its annotation and connects one packet handler to
 * the server plugin manager. registerExtension creates the handler and registers it as both a
 * PacketHandler and a PluginClientConnect, along with the entry point that supplies the client
 * extensions. init then passes the handler the ticket access data provider, so init depends on
 * registerExtension having run first.
 */
package com.inet.helpdesk.plugins.grabaccess.server;

import com.inet.helpdesk.core.data.TicketAccessInformationsProvider;
import com.inet.helpdesk.core.servlets.rpc.PacketHandler;
import com.inet.plugin.PluginClientConnect;
import com.inet.plugin.PluginEntryPoint;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

/**
 *
 * Server plugin for grab access.
 *
 */

@PluginInfo( id="grabaccess",
        dependencies="helpdesk",
        optionalDependencies="help",
        description="Request access to a ticket that is being edited by another supporter. If the other supporter does not accept or blocks the request, a timeout will occur and provide access to the asking party.",
        description_de="Zugriff auf ein Ticket anfordern, das von einem anderen Supporter bearbeitet wird. Wenn der andere Supporter die Anforderung nicht akzeptiert oder blockiert, tritt eine Zeitüberschreitung auf und gewährt dem anfragenden Supporter Zugriff.",
        group="helpdesk",
        version="8.3",
        icon = "com/inet/helpdesk/plugins/grabaccess/server/images/ticket_takeover_48.png"
)
public class GrabAccessServerPlugin implements ServerPlugin {

    /**
     * Created in registerExtension and initialized in init; it stays null until registerExtension
     * runs.
     */
    private GrabAccessPacketHandler handler;

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(ServerPluginManager pluginManager) {
        TicketAccessInformationsProvider dataProvider = pluginManager.getSingleInstance(TicketAccessInformationsProvider.class);
        // Requires registerExtension to have run already, since handler is assigned only there.
        handler.init(dataProvider);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension(ServerPluginManager pluginManager) {
        handler = new GrabAccessPacketHandler();
        pluginManager.register(PacketHandler.class, handler);
        // The same instance is registered under two extension types, so packet handling and
        // client-connect callbacks reach one object.
        pluginManager.register(PluginClientConnect.class, handler);
        // The entry point reads this class's PluginInfo id to name the client plugin it returns.
        pluginManager.register(PluginEntryPoint.class, new GrabAccessEntryPoint());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart() {
    }

}
