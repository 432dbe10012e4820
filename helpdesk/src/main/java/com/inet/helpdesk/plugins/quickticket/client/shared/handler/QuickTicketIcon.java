/*
 * Serves a quick ticket PNG icon whose size depends on the request's "size" parameter. It picks
 * the smallest of the 24, 32 and 48 images that is at least the requested size, capping at 48, and
 * streams it through the shared static content service.
 */
package com.inet.helpdesk.plugins.quickticket.client.shared.handler;

import com.inet.lib.util.StringFunctions;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URL;

/**
 * Serves the quick ticket icon in the size closest to the requested one
 */
public class QuickTicketIcon extends ServiceMethod<Void, Void>
{

  @Override
  public Void invoke( HttpServletRequest req, HttpServletResponse resp, Void payload ) throws IOException
  {
    // 48 stays the default when the parameter is missing or empty, or when it fails to parse,
    // because the parse exception is swallowed.
    int size = 48;
    String sizeStr = req.getParameter( "size" );

    if( !StringFunctions.isEmpty( sizeStr ) )
    {
      try
      {
        size = Integer.parseInt( sizeStr );
      }
      catch( NumberFormatException e )
      {
        //do nothing
      }
    }

    URL resource = null;

    // Each later check runs only while no image has been found. A size of 30 skips the 24 image
    // and gets the 32 one, 100 falls through to 48, and zero or negative sizes get 24. A missing
    // smaller image falls through to the next larger one.
    if( size <= 24 )
    {
      resource = getClass().getResource( "/com/inet/helpdesk/plugins/quickticket/images/quickticket_24.png" );
    }

    if( resource == null && size <= 32 )
    {
      resource = getClass().getResource( "/com/inet/helpdesk/plugins/quickticket/images/quickticket_32.png" );
    }

    if( resource == null )
    {
      resource = getClass().getResource( "/com/inet/helpdesk/plugins/quickticket/images/quickticket_48.png" );
    }

    AngularContentService.serveStaticContent( req, resp, resource, "", true );
    return null;
  }

  @Override
  public String getMethodName()
  {
    return "getquickticketicon";
  }

  @Override
  public short getMethodType()
  {
    return 2;
  }

}
