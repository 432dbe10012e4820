package com.inet.helpdesk.plugins.setupwizard.steps.database;

import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.core.utils.SqlServerSearcher;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * ServiceMethod for Database Step
 */
public class MsSqlServerSearchMethod extends ServiceMethod<Void, MSSQLServersList>
{
    /**
     * Search all available MS SQL Server instances.
     * @param request
     * @param response
     * @param data
     * @return list of available MS SQL Server instances
     * @throws IOException
     */
    public MSSQLServersList searchServers( HttpServletRequest request, HttpServletResponse response, Void data )
        throws IOException
    {
        // Subclasses can override searchConfigList to supply the server list.
        DatabaseConfigInfoList servers = searchConfigList();
        MSSQLServersList list = new MSSQLServersList();
        for(DatabaseConfigInfo server : servers ) {
            // Every found server is returned with the inetdae7 driver, and only host and port are
            // copied.
            DatabaseConfigInfoW server6x = new DatabaseConfigInfoW();
            server6x.setDriver( DatabaseConfigInfo.DatabaseType.inetdae7 );
            server6x.setHost( server.getHost() );
            server6x.setPort( server.getPort() );
            list.getServers().add( server6x );

        }
        return list;

    }

    protected DatabaseConfigInfoList searchConfigList()
    {
        return SqlServerSearcher.generateList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        // The name under which this service method is addressed.
        return "searchMsSqlServers";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType()
    {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MSSQLServersList invoke( HttpServletRequest request, HttpServletResponse response, Void data ) throws IOException
    {
        // The request carries no input, so data is null.
        return searchServers( request, response, data );
    }

}
