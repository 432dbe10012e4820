/*
 * Serves the inventory Angular page for GET requests. Each request builds module metadata from the
 * bundled inventory.html template, a localized title, PWA settings and two script paths, then
 * hands it to AngularContentService to render the response.
 */
package com.inet.helpdesk.plugins.inventory.client;

import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ModuleMetaData;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;

@SuppressWarnings("serial")
public class InventoryAngularApplicationServlet extends AngularApplicationServlet
{

    /**
     * Constructor
     */
    public InventoryAngularApplicationServlet()
    {
        // The path registered here is what getPath() returns later, and it matches the path
        // InventoryModule.getPath() reports.
        super( "/inventory" );
    }

    @Override
    public void handleGet( HttpServletRequest request,
                           HttpServletResponse response,
                           String additionalInfo,
                           HashMap<String, String> properties )
        throws IOException
    {
        // The template is resolved from the classpath relative to this class, and the metadata is
        // rebuilt on every request rather than cached.
        ModuleMetaData moduleMetaData = new ModuleMetaData( getPath(), getClass().getResource( "/com/inet/helpdesk/plugins/inventory/client/html/inventory.html" ) );

        moduleMetaData.setName( InventoryServerPlugin.CLIENT_MSG.getMsg( "inventory.title" ) );
        moduleMetaData.setPWAEnabled( true );
        moduleMetaData.setShowPwaPrompt( true );
        moduleMetaData.addJsPath( "inventory.js" );
        moduleMetaData.addJsPath( "helpdesk.attachmentdisplay.js" );

        AngularContentService.serveTemplate( request, response, null, moduleMetaData );
    }

}
