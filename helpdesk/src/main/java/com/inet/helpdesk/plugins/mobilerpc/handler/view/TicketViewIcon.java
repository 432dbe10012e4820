/*
 * Serves the icon image of a ticket view as static HTTP content. The four-argument handle reads
 * the viewid, iconkey and size parameters, takes the first view definition whose ID equals the
 * view ID or is its dot-separated prefix, asks that definition for an icon URL, falls back to a
 * bundled image when there is none, and streams the result through AngularContentService. The
 * typed handle only returns null because the response is written directly.
 */
package com.inet.helpdesk.plugins.mobilerpc.handler.view;

import com.inet.helpdesk.core.servlets.rpc.AbstractPacketHandler;
import com.inet.helpdesk.core.servlets.rpc.HandlerResponseAccess;
import com.inet.helpdesk.core.ticketview.TicketViewDefinition;
import com.inet.helpdesk.core.ticketview.TicketViewManager;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCServerPlugin;
import com.inet.helpdesk.plugins.mobilerpc.data.InitRequestData;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.AngularContentService;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Loads the icon of a ticket view and returns it
 */
public class TicketViewIcon extends AbstractPacketHandler<InitRequestData, Void> implements HandlerResponseAccess
{
    /**
     * Static but assigned by every constructor call; it stays null if the resource lookup throws.
     */
    private static URL fallBackImageURL = null;
    private static final int DEFAULT_SIZE = 16;

    /**
     * Creates a new instance
     */
    public TicketViewIcon()
    {
        try
        {
            // The fallback image is looked up on the classpath next to this class's package
            // resources.
            fallBackImageURL = TicketViewIcon.class
                    .getResource( "/com/inet/helpdesk/plugins/mobilerpc/server/images/ticketviewfallback.png" );
        }
        catch( Throwable t )
        {
            MobileRPCServerPlugin.LOGGER.error( t );
        }
    }

    @Override
    public String getCommand()
    {
        return "mobile_ticketviewicon";
    }

    @Override
    public void handle( HttpServletRequest request, HttpServletResponse resp, Reader reader, Writer writer ) throws Throwable
    {
        String viewID = request.getParameter( "viewid" );
        String iconKey = request.getParameter( "iconkey" );
        String requestedSize = request.getParameter( "size" );
        // The size defaults to 16 when the parameter is missing or not a number, because
        // Integer.parseInt throws NumberFormatException for both null and non-numeric text.
        int requestedSizeInt = DEFAULT_SIZE;
        try
        {
            requestedSizeInt = Integer.parseInt( requestedSize );
        }
        catch( NumberFormatException e )
        {
            //ignore
        }

        URL iconURL = null;
        TicketViewManager tvm = (TicketViewManager)ServerPluginManager.getInstance()
                .getSingleInstance( TicketViewManager.class );
        List<TicketViewDefinition> ticketViewDefinitions = tvm.getViewDefinitions();

        for( TicketViewDefinition ticketViewDefinition : ticketViewDefinitions )
        {
            // The dot keeps prefix matches to child views: view "abc.1" matches definition "abc",
            // but "abcd" does not.
            if( ticketViewDefinition.getID().equals( viewID )
                    || viewID.startsWith( ticketViewDefinition.getID() + "." ) )
            {
                iconURL = ticketViewDefinition.getIconURL( iconKey, requestedSizeInt );
                break;
            }
        }

        // The fallback is used both when no definition matches and when the matching definition
        // returns no URL.
        if( iconURL == null )
        {
            iconURL = fallBackImageURL;
        }

        try
        {
            // I/O failures while streaming are logged and not rethrown, so the request ends
            // without an error from this handler.
            AngularContentService.serveStaticContent( request, resp, iconURL, null, "", false );
        }
        catch( IOException e )
        {
            MobileRPCServerPlugin.LOGGER.error( e );
        }

    }

    @Override
    protected Void handle( HttpServletRequest request, InitRequestData input )
    {
        // Not needed: The response is written in handle( HttpServletRequest request, HttpServletResponse resp, Reader reader, Writer writer )
        return null;
    }

}
