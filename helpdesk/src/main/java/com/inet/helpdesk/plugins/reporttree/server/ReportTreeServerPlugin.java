/*
 * Registers the report tree plugin with the server plugin manager: registerExtension adds the
 * client entry point and the packet handler that answers "loadrepotree" requests. init, reset and
 * restart do nothing. getUserDataConnector looks up the single UserDataConnector instance from the
 * plugin manager on each call.
 */
package com.inet.helpdesk.plugins.reporttree.server;

import com.inet.helpdesk.core.data.UserDataConnector;
import com.inet.helpdesk.core.servlets.rpc.PacketHandler;
import com.inet.plugin.PluginEntryPoint;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

/**
 * The dependencies value lists the helpdesk, reporting and repository plugins, separated by
 * semicolons.
 */
@PluginInfo( id = "reporttree", dependencies = "helpdesk;reporting;repository", packages = "", group = "tickets;reporting",
             flags = "", version = "23.10.422", icon = "com/inet/helpdesk/plugins/reporttree/server/images/report_tab_48.png" )
public class ReportTreeServerPlugin implements ServerPlugin
{

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        spm.register( PluginEntryPoint.class, new ReportTreeClientEntryPoint() );
        spm.register( PacketHandler.class, new LoadRepoTreeHandler() );
    }

    @Override
    public void init( ServerPluginManager spm )
    {
    }

    @Override
    public void reset()
    {

    }

    @Override
    public void restart()
    {

    }

    public UserDataConnector getUserDataConnector()
    {
        return ServerPluginManager.getInstance().getSingleInstance( UserDataConnector.class );
    }

}
