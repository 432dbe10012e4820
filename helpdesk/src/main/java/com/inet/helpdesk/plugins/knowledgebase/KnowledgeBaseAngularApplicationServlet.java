/*
 * Serves the knowledge base web application's page on GET requests. It finds the bundled HTML
 * template on the classpath and builds module metadata with the localized name, progressive web
 * app settings and two script files. It then hands the request, response and metadata to the
 * shared Angular template service, which writes the page.
 */
package com.inet.helpdesk.plugins.knowledgebase;

import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ModuleMetaData;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

public class KnowledgeBaseAngularApplicationServlet extends AngularApplicationServlet
{

    /**
     * Creates a new instance.
     *
     * @param name the path of the application
     */
    public KnowledgeBaseAngularApplicationServlet( String name )
    {
        super( name );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleGet( HttpServletRequest request, HttpServletResponse response, String urlPath,
                           HashMap<String, String> userAgentData )
        throws IOException
    {
        // The template is loaded as a classpath resource; getResource returns null if the file is
        // not bundled at this path.
        URL templateBaseURL = getClass().getResource( "/com/inet/helpdesk/plugins/knowledgebase/client/knowledgebase/knowledgebase.html" );

        ModuleMetaData metaData = new ModuleMetaData( getPath(), templateBaseURL );
        metaData.setName( KnowledgeBaseServerPlugin.MSG.getMsg( "moduleName" ) );
        metaData.setPWAEnabled( true );

        // Turning on the install prompt here goes together with enabling the progressive web app
        // mode on the line above.
        metaData.setShowPwaPrompt( true );

        metaData.addJsPath( "knowledgebase.js" );
        metaData.addJsPath( "helpdesk.attachmentdisplay.js" );
        AngularContentService.serveTemplate( request, response, null, metaData );
    }
}
