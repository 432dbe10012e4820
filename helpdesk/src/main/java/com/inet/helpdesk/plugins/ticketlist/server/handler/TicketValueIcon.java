/*
 * Serves the icon image for a ticket field's column header or for one value of that field, chosen
 * by the request parameters "column", "value", "header" and "size". invoke finds the
 * TicketFieldDefinition whose key equals the column and asks it for a header icon or a value icon
 * of the requested size. A missing column, a null icon URL or a failed write falls back to a
 * transparent square PNG that the constructor builds as a data URL. When no definition matches the
 * column, nothing is written.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.http.error.ServletErrorHandler;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

/**
 *  Return the icon for a given the attribute field and value of the attribute
 */
public class TicketValueIcon extends ServiceMethod<Void, Void>
{
  /**
   * Static, yet assigned by the constructor, so every new instance rebuilds and overwrites it; it
   * stays null if building the image fails.
   */
  private static URL fallBackImageURL = null;
  /**
   * Edge length in pixels of the fallback image, and the size used when "size" is missing or not a
   * number.
   */
  private static final int DEFAULT_SIZE = 16;

  public TicketValueIcon()
  {
    try
    {
      BufferedImage img = new BufferedImage(DEFAULT_SIZE, DEFAULT_SIZE, BufferedImage.TYPE_INT_ARGB);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ImageIO.write(img, "PNG", baos);
      // A new ARGB image starts with all pixels zero, so the encoded PNG is fully transparent.
      fallBackImageURL = new URL("data:image/png;base64,"+ Base64.getEncoder().encodeToString( baos.toByteArray() ));
    }
    catch( Throwable t )
    {
      TicketListServerPlugin.LOGGER.error( t );
    }
  }

  @Override
  public String getMethodName()
  {
    return "ticketlist.ticketvalueicon";
  }

  @Override
  public short getMethodType()
  {
    return 2;
  }

  @Override
  public Void invoke( HttpServletRequest request,
                      HttpServletResponse response,
                      Void input )
  {
    String value = request.getParameter( "value" );
    String header = request.getParameter( "header" );
    String column = request.getParameter( "column" );
    String requestedSize = request.getParameter( "size" );
    // Integer.parseInt also throws NumberFormatException for null, so a missing size keeps 16 just
    // as "abc" does, while "32" gives 32.
    Integer requestedSizeInt = DEFAULT_SIZE;
    try
    {
      requestedSizeInt = Integer.parseInt( requestedSize );
    }
    catch( NumberFormatException ignore )
    {
      // ignore wrong size number
    }

    // Without a column no field can be looked up, so the fallback image is served at once.
    if( StringFunctions.isEmpty( column ) )
    {
      try
      {
        AngularContentService.serveStaticContent( request, response, fallBackImageURL, null, "", true );
      }
      catch( IOException ignore )
      {
        // ignore
      }
      return null;
    }

    List<TicketFieldDefinition> ticketFieldDefinitions = DynamicExtensionManager.getInstance().get( TicketFieldDefinition.class );
    for( TicketFieldDefinition ticketFieldDefinition : ticketFieldDefinitions )
    {
      if( !ticketFieldDefinition.getKey().equals( column ) )
      {
        // search for the field definition with the same column name
        continue;
      }

      URL iconURL;
      // Only "true" in any letter case asks for the header icon; any other or missing value asks
      // for the icon of value, which may itself be null.
      if( "true".equalsIgnoreCase( header ) )
      {
        iconURL = ticketFieldDefinition.getColumnIcon( requestedSizeInt );
      }
      else
      {
        iconURL = ticketFieldDefinition.getIconForValue( value, requestedSizeInt );
      }

      if( iconURL == null )
      {
        iconURL = fallBackImageURL;
      }

      try
      {
        AngularContentService.serveStaticContent( request, response, iconURL, null, "", true );
      }
      catch( IOException e )
      {
        // Avoid handle ClientAbortException as exception
        if (!ServletErrorHandler.isClientAbort(e))
        {
          // Errors other than a client abort are logged and one more attempt is made with the
          // fallback image; a failure of that attempt is dropped.
          TicketListServerPlugin.LOGGER.error( e );

          // Tries the fallback image.
          try
          {
            AngularContentService.serveStaticContent( request, response, fallBackImageURL, null, "", true );
          }
          catch( IOException ignore )
          {
            // ignore
          }
        }
      }

      // we have found the correct field definition, exit here
      break;
    }
    return null;
  }

}
