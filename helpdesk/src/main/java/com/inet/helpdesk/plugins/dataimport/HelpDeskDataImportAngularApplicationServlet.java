/*
 * Serves the data import web application's page and carries the server handlers its client calls.
 * The constructor binds the servlet to the plugin's module path and registers all service handlers
 * up front. Each GET request builds module metadata from the bundled index.html template, with a
 * localized title, the PWA flag and the combined "dataimport.js" script. It then hands rendering
 * to AngularContentService.
 */
package com.inet.helpdesk.plugins.dataimport;

import com.inet.helpdesk.plugins.dataimport.server.handler.DeleteImportHandler;
import com.inet.helpdesk.plugins.dataimport.server.handler.ExecuteImportHandler;
import com.inet.helpdesk.plugins.dataimport.server.handler.GetColumnsHandler;
import com.inet.helpdesk.plugins.dataimport.server.handler.GetDeviceExamplesHandler;
import com.inet.helpdesk.plugins.dataimport.server.handler.GetDeviceTypesHandler;
import com.inet.helpdesk.plugins.dataimport.server.handler.GetImportListHandler;
import com.inet.helpdesk.plugins.dataimport.server.handler.GetTablesHandler;
import com.inet.helpdesk.plugins.dataimport.server.handler.GetUserExamplesHandler;
import com.inet.helpdesk.plugins.dataimport.server.handler.SaveDeviceImportHandler;
import com.inet.helpdesk.plugins.dataimport.server.handler.SaveUserImportHandler;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ModuleMetaData;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;

/**
 * Servlet to provide the index.html of the data import application.
 */
public class HelpDeskDataImportAngularApplicationServlet extends AngularApplicationServlet {

    /**
     * Creates the servlet and registers its service methods.
     */
    public HelpDeskDataImportAngularApplicationServlet() {
        // The path comes from HelpDeskDataImportPlugin.MODULE_PATH, the same value
        // HelpDeskDataImportModule.getPath returns, so the module description and this servlet
        // stay on one path.
        super( HelpDeskDataImportPlugin.MODULE_PATH );

        // Handlers are added in the constructor, so every service method is in place before the
        // plugin manager registers the servlet and before any request reaches it.
        addServiceMethod( new GetImportListHandler() );
        addServiceMethod( new GetDeviceTypesHandler() );
        addServiceMethod( new GetTablesHandler() );
        addServiceMethod( new GetColumnsHandler() );
        addServiceMethod( new SaveDeviceImportHandler() );
        addServiceMethod( new SaveUserImportHandler() );
        addServiceMethod( new DeleteImportHandler() );
        addServiceMethod( new ExecuteImportHandler() );
        addServiceMethod( new GetDeviceExamplesHandler() );
        addServiceMethod( new GetUserExamplesHandler() );
    }

    @SuppressWarnings("resource")
    @Override
    public void handleGet( HttpServletRequest request, HttpServletResponse response, String path,
                              HashMap<String, String> elements )
            throws IOException {
        // The metadata is rebuilt on each request from the servlet's own path and the index.html
        // on the class path; getResource returns null when that resource is not present.
        ModuleMetaData metaData = new ModuleMetaData( this.getPath(), getClass().getResource( "/com/inet/helpdesk/plugins/dataimport/resources/index.html" ) );
        // The page title uses the same "title" message key that the module uses for its name.
        metaData.setName( HelpDeskDataImportPlugin.MSG.getMsg( "title" ) );
        metaData.setPWAEnabled( true );
        // "dataimport.js" is the combined script that HelpDeskDataImportPlugin.registerExtension
        // registers; it bundles the directives, controller, factory and client messages, so the
        // two names must stay in sync.
        metaData.addJsPath( "dataimport.js" );

        AngularContentService.serveTemplate( request, response, null, metaData );
    }

}
