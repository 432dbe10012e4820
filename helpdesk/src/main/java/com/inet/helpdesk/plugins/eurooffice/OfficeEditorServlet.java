/*
 * Serves the EuroOffice module page at "/office-editor". Each GET builds module metadata from the
 * bundled eurooffice.html template and gives it the same localized name and description as
 * OfficeEditorModule. AngularContentService then renders that template with the request's template
 * parameters.
 */
package com.inet.helpdesk.plugins.eurooffice;

import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ModuleMetaData;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;

/**
 * The view accessor servlet for the EuroOffice module,
 * it's part of the AngularApplicationServlet API.
 */
public class OfficeEditorServlet extends AngularApplicationServlet
{

  /**
   * Creates the servlet for the module path.
   */
  public OfficeEditorServlet()
  {
    super( "/office-editor" );
  }

  @Override
  public void handleGet( HttpServletRequest request,
                         HttpServletResponse response,
                         String path,
                         HashMap<String, String> templateParameters ) throws IOException
  {
    // The metadata is rebuilt on every request. The template is an absolute classpath resource,
    // and getResource returns null if it is not found.
    ModuleMetaData moduleResourceMetaData = new ModuleMetaData( getPath(),
                                                                getClass().getResource( "/com/inet/helpdesk/plugins/eurooffice/client/html/eurooffice.html" ) );
    // These message keys are the ones OfficeEditorModule uses, so the page and the module report
    // the same name and description.
    moduleResourceMetaData.setName( EuroOfficeServerPlugin.MSG.getMsg( "eurooffice.module.id" ) );
    moduleResourceMetaData.setDescription( EuroOfficeServerPlugin.MSG.getMsg( "eurooffice.module.description" ) );

    AngularContentService.serveTemplate( request, response, templateParameters, moduleResourceMetaData );
  }

}
