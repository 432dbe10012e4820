/*
 * Answers GET requests for the ticket list module. HTML fragments, and PNG images under images/,
 * are served as static classpath files from the client folder. Any other path, including null,
 * gets the Angular page template built on ticketpage.html, with the combined script
 * helpdesk.ticket.js.
 */
package com.inet.helpdesk.plugins.ticketlist;

import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ModuleMetaData;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The angular servlet
 */
public class TicketListAngularApplicationServlet extends AngularApplicationServlet
{

    /**
     * Creates the servlet serving the given path.
     * @param path the path of the module
     */
    public TicketListAngularApplicationServlet( String path )
    {
        super( path );
    }

    @Override
    public void handleGet( HttpServletRequest req, HttpServletResponse resp, String pathInfo, HashMap<String, String> replace ) throws IOException
    {
        // Because && binds before ||, any path ending in .html matches on its own, while a .png
        // path matches only when it starts with images/.
        if( pathInfo != null && (pathInfo.trim().endsWith( ".html" ) || pathInfo.trim().startsWith( "images/" ) && pathInfo.trim().endsWith( ".png" )) )
        {
            AngularContentService.serveStaticContent( req, resp, getClass().getResource( "/com/inet/helpdesk/plugins/ticketlist/client/" + pathInfo ), getPath(), false );
        }
        else
        {
            ModuleMetaData metaData = new ModuleMetaData( getPath(), getClass().getResource( "/com/inet/helpdesk/plugins/ticketlist/client/ticketpage/ticketpage.html" ) );
            metaData.setName( TicketListServerPlugin.MSG.getMsg( "moduleName" ) );
            metaData.addJsPath( "helpdesk.ticket.js" );

            AngularContentService.serveTemplate( req, resp, null, metaData );
        }
    }



}
