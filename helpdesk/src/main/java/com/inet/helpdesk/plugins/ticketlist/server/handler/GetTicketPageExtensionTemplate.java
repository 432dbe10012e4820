/*
 * Serves the HTML template of a ticket page extension, chosen by the templatekey request
 * parameter, directly into the response. The key "ticketpagehints" maps to a fixed classpath
 * resource of this plugin. Any other key is resolved as the name of a registered
 * TicketPageExtension, and that extension's template URL is served.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketPageExtension;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.http.ClientMessageException;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URL;

/**
 * Serves the template for a tab or hint extension in the ticketpage
 */
public class GetTicketPageExtensionTemplate extends AbstractTicketListHandler<Void, Void>
{

    @Override
    public String getMethodName()
    {
        return "ticketlist.getticketpageextensiontemplate";
    }

    @Override
    public short getMethodType()
    {
        return 2;
    }


    @Override
    protected Void handleRequest( HttpServletRequest request, HttpServletResponse response, Void input, UserAccount currentUser ) throws ClientMessageException, ServerDataException
    {
        String templatekey = request.getParameter( "templatekey" );
        URL templateURL = null;

        if("ticketpagehints".equals( templatekey ))
        {
            // getClass().getResource resolves this absolute path on the class path and returns
            // null if the file is not there.
            templateURL = getClass().getResource( "/com/inet/helpdesk/plugins/ticketlist/client/ticketpage/extensions/ticketpagehintsextension.html" );
        }
        else
        {
            TicketPageExtension ticketPageExtension = ServerPluginManager.getInstance().getSingleInstanceByName( TicketPageExtension.class, templatekey, false );
            templateURL = ticketPageExtension.getTemplateURL();
        }

        try
        {
            // An IOException from serving is only logged, and the method returns null either way
            // because the content goes straight to the response.
            AngularContentService.serveStaticContent( request, response, templateURL, null, "", true );
        }
        catch( IOException e )
        {
            TicketListServerPlugin.LOGGER.error( e );
        }
        return null;
    }
}
