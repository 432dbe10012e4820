/*
 * Serves the module page: each GET builds module metadata that points at the swingclient HTML
 * template and holds the localized module name and description. The Angular content service then
 * renders that template with the request's template parameters.
 */
package com.inet.helpdesk.plugins.swingclient.module;

import java.io.IOException;
import java.util.HashMap;

import com.inet.helpdesk.plugins.swingclient.SwingClientServerPlugin;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ModuleMetaData;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Serves the page of the {@link SwingClientModule}, from which the desktop client is started.
 */
public class SwingClientAngularApplicationServlet extends AngularApplicationServlet {

    /**
     * Creates the servlet for the path of the module.
     */
    public SwingClientAngularApplicationServlet() {
        super( SwingClientModule.PATH );
    }

    @Override
    public void handleGet( HttpServletRequest request, HttpServletResponse response, String path, HashMap<String, String> templateParameters )
                    throws IOException {
        // The template is looked up relative to the module class, so the HTML has to stay in the
        // resources/html folder beside that class's package.
        ModuleMetaData metaData = new ModuleMetaData( getPath(), SwingClientModule.class.getResource( "resources/html/swingclient.html" ) );
        metaData.setName( SwingClientServerPlugin.MSG.getMsg( "swingclient.module.name" ) );
        metaData.setDescription( SwingClientServerPlugin.MSG.getMsg( "swingclient.module.description" ) );
        AngularContentService.serveTemplate( request, response, templateParameters, metaData );
    }
}
