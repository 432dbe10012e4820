/*
 * Writes the HTML template of one ticket page layout into the servlet response, choosing the
 * layout by the layoutkey parameter among all registered TicketPageLayout plugins. The preview
 * parameter switches between the layout's preview template and its regular template, and the
 * handler returns no JSON value.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.api.TicketPageLayout;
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
 * Serves the layout template for a used ticketpagelayout
 */
public class GetTicketPageLayout extends AbstractTicketListHandler<Void, Void>
{

    @Override
    public String getMethodName()
    {
        return "ticketlist.getticketpagelayout";
    }

    @Override
    public short getMethodType()
    {
        return 2;
    }


    @Override
    protected Void handleRequest( HttpServletRequest request, HttpServletResponse response, Void input, UserAccount currentUser ) throws ClientMessageException,
                                                                                                              ServerDataException
    {
        String layoutkey = request.getParameter( "layoutkey" );
        // Compared with "true" ignoring case; any other value, including a missing parameter,
        // means the regular template.
        boolean preview = "true".equalsIgnoreCase( request.getParameter( "preview" ) );
        List<TicketPageLayout> ticketPageLayouts = ServerPluginManager.getInstance().get( TicketPageLayout.class );

        for( TicketPageLayout ticketPageLayout : ticketPageLayouts )
        {
            // Only the first layout with an equal key is served; later layouts with the same key
            // are never reached because of the break.
            if( !ticketPageLayout.getKey().equals( layoutkey ) )
            {
                continue;
            }

            URL templateURL = preview ? ticketPageLayout.getPreviewTemplate() : ticketPageLayout.getLayoutTemplate();
            try
            {
                AngularContentService.serveStaticContent( request, response, templateURL, null, "", true );
            }
            catch( IOException e )
            {
                // An IOException from serving is logged and swallowed, so handleRequest still
                // returns normally.
                TicketListServerPlugin.LOGGER.error( e );
            }
            break;
        }
        // Returns null whether or not a layout matched; with no match, this handler leaves the
        // response body untouched.
        return null;
    }
}
