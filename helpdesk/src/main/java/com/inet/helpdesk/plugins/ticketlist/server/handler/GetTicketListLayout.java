/*
 * Writes the HTML template of one ticket list layout straight into the servlet response.
 * handleRequest reads the layoutkey and preview parameters, finds the first registered
 * TicketListLayout whose key matches, and serves either its preview template or its normal
 * template.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.api.TicketListLayout;
import com.inet.http.ClientMessageException;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URL;
import java.util.List;

/**
 * Serves the layout template for a used ticketlistlayout
 */
public class GetTicketListLayout extends AbstractTicketListHandler<Void, Void>
{

    @Override
    public String getMethodName()
    {
        return "ticketlist.getticketlistlayout";
    }

    @Override
    public short getMethodType()
    {
        return 2;
    }


    @Override
    protected Void handleRequest( HttpServletRequest request, HttpServletResponse response, Void input, UserAccount currentUser ) throws ClientMessageException, ServerDataException
    {
        String layoutkey = request.getParameter( "layoutkey" );
        // Only the value "true", in any letter case, selects the preview template; a missing or
        // other value selects the normal layout template.
        boolean preview = "true".equalsIgnoreCase( request.getParameter( "preview" ) );
        List<TicketListLayout> ticketListLayouts = ServerPluginManager.getInstance().get( TicketListLayout.class );

        for( TicketListLayout ticketListLayout : ticketListLayouts )
        {
            // Layouts are checked in the order the plugin manager returns them, and the loop stops
            // after the first match.
            if( !ticketListLayout.getKey().equals( layoutkey ) )
            {
                continue;
            }

            URL templateURL = preview ? ticketListLayout.getPreviewTemplate() : ticketListLayout.getLayoutTemplate();
            try
            {
                AngularContentService.serveStaticContent( request, response, templateURL, null, "", true );
            }
            catch( IOException e )
            {
                // An IOException while serving is only logged; the handler still returns normally.
                TicketListServerPlugin.LOGGER.error( e );
            }
            break;
        }
        // The handler writes the response itself, so it returns null; when no key matches, nothing
        // is written.
        return null;
    }
}
