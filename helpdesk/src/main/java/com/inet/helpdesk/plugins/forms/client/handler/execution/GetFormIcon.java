/*
 * Serves an icon image for a form or for one of its fields, selected by the formid and fieldKey
 * request parameters. Without formid it serves the bundled default PNG. An unparsable ID or an
 * unknown form gives 404, and a form or field without an icon gives 204. Each image stream is
 * closed after AngularContentService has written it.
 */
package com.inet.helpdesk.plugins.forms.client.handler.execution;

import com.inet.helpdesk.plugins.forms.server.api.FormsManager;
import com.inet.helpdesk.plugins.forms.server.api.model.FormField;
import com.inet.helpdesk.plugins.forms.server.api.model.FormSection;
import com.inet.helpdesk.plugins.forms.server.api.model.HDForm;
import com.inet.helpdesk.plugins.forms.server.api.model.IconProvider;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Handler that fetches the icon of a form or of a form field.
 */
public class GetFormIcon extends ServiceMethod<Void, Void>
{

  @Override
  public Void invoke( HttpServletRequest req, HttpServletResponse resp, Void payload )
      throws IOException
  {
    String formIdStr = req.getParameter( "formid" );
    if( StringFunctions.isEmpty( formIdStr ) )
    {
      URL resource = getClass().getResource( "/com/inet/helpdesk/plugins/forms/client/css/sprites/forms_16.png" );
      try( InputStream in = resource.openStream() )
      {
        AngularContentService.serveStaticContent( req, resp, in, 0L, "image/png", true );
        return null;
      }
    }

    GUID formId;
    try
    {
      // An ID that GUID.valueOf rejects is answered with 404 instead of an error.
      formId = GUID.valueOf( formIdStr );
    }
    catch( IllegalArgumentException ex )
    {
      resp.setStatus( HttpServletResponse.SC_NOT_FOUND );
      return null;
    }

    FormsManager formsManager = FormsManager.getInstance();
    HDForm form = formsManager.getForm( formId );
    if( form == null )
    {
      resp.setStatus( HttpServletResponse.SC_NOT_FOUND );
      return null;
    }

    String fieldKey = req.getParameter( "fieldKey" );
    // Without fieldKey the form's own icon is served; with it, the field icons are searched.
    if( fieldKey == null )
    {
      IconProvider icon = form.getIcon();
      if( icon == null )
      {
        // A 204 tells the client that the form exists but has no icon, unlike the 404 for an
        // unknown form.
        resp.setStatus( HttpServletResponse.SC_NO_CONTENT );
        return null;
      }
      String mimeType = icon.getMimeType();

      try( InputStream in = icon.openStream() )
      {
        AngularContentService.serveStaticContent( req, resp, in, 0L, mimeType, true );
      }
    }
    else
    {
      // The first field in any section whose key matches is used; if none matches, the method
      // returns without writing a body or setting a status.
      for( FormSection section : form.getSections() )
      {
        for( FormField field : section.getFields() )
        {
          if( field.getKey().equals( fieldKey ) )
          {
            IconProvider icon = field.getImage();
            if( icon == null )
            {
              resp.setStatus( HttpServletResponse.SC_NO_CONTENT );
              return null;
            }
            String mimeType = icon.getMimeType();

            try( InputStream in = icon.openStream() )
            {
              AngularContentService.serveStaticContent( req, resp, in, 0L, mimeType, true );
            }
            return null;
          }
        }
      }
    }
    return null;
  }

  @Override
  public String getMethodName()
  {
    return "ticketforms.getformicon"; //$NON-NLS-1$
  }

  @Override
  public short getMethodType()
  {
    return 2;
  }
}
