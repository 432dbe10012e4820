/*
 * Registers the report tree feature with the plugin manager: registerExtension adds the client
 * entry point that contributes the report dialog, and the packet handler that answers
 * "loadrepotree" with the repository tree. The @PluginInfo annotation declares dependencies on the
 * helpdesk, reporting and repository plugins, which provide the packet infrastructure and the
 * repository the handler reads. The lifecycle methods init, reset and restart do nothing because
 * no state is kept here.
 */
package com.inet.helpdesk.plugins.reporttree.server;

import com.inet.helpdesk.core.data.UserDataConnector;
import com.inet.helpdesk.core.servlets.rpc.PacketHandler;
import com.inet.plugin.PluginEntryPoint;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

/**
 * A server-extension for the ReportTreeClientPlugin. The ReportTreeClientPlugin displays the repository as a tree in the
 * 'Reports' TabPane of the helpdesk desktop application.
 *
 */
@PluginInfo(id = "reporttree",
            dependencies = "helpdesk;reporting;repository",
            packages = "",
            description = "Displays i-net HelDesk Reports as a tree in the reporting module of the i-net HelpDesk Desktop Application.",
            description_de = "Zeigt i-net Help Desk-Berichte als Baum im Berichtsmodul der i-net HelpDesk Desktop Anwendung an.",
            group = "helpdesk",
            flags = "",
            version = "8.3",
            icon = "com/inet/helpdesk/plugins/reporttree/server/images/report_tab_48.png")
public class ReportTreeServerPlugin implements ServerPlugin {


    @Override
    public void registerExtension(ServerPluginManager spm) {
        // A single handler instance is registered; LoadRepoTreeHandler keeps no per-request
        // fields, so that one instance serves every request.
        spm.register(PluginEntryPoint.class, new ReportTreeClientEntryPoint());
        spm.register(PacketHandler.class, new LoadRepoTreeHandler());
    }

    @Override
    public void init(ServerPluginManager spm) {
        // Nothing special here
    }

    @Override
    public void reset() {
        // Nothing special here
    }

    @Override
    public void restart() {
       // Nothing special here
    }

    @Override
    public UserDataConnector getUserDataConnector() {
        // Rather than owning a connector, this returns the single UserDataConnector registered
        // with the global ServerPluginManager, so the result depends on another plugin having
        // registered one.
        return ServerPluginManager.getInstance().getSingleInstance(UserDataConnector.class);
    }

}
