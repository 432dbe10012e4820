/*
 * Serves the icon of a ticket view, chosen by the request parameters "viewid", "iconkey" and
 * "size". handleRequest takes the first view definition whose ID equals the view id or is a dotted
 * prefix of it and asks it for the icon. If that gives none, a bundled kanban image is used for
 * kanban custom views and a bundled fallback PNG otherwise. Icons of custom views, and fallbacks
 * served for unknown view ids, are served with caching off; the constructor resolves both bundled
 * images from the classpath.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketview.CustomTicketViewDefinition;
import com.inet.helpdesk.core.ticketview.TicketViewDefinition;
import com.inet.helpdesk.core.ticketview.TicketViewManager;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.http.ClientMessageException;
import com.inet.http.error.ServletErrorHandler;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URL;
import java.util.List;

/**
 * Server method to get the custom icons to display on the ticket list view
 */
public class TicketViewIcon extends AbstractTicketListHandler<Void, Void>
{
  /**
   * Size in pixels used when "size" is missing or not a number.
   */
  private static final int DEFAULT_SIZE = 16;
  /**
   * Both images are static but set by the constructor; Class.getResource leaves them null if the
   * resource is absent.
   */
  private static URL fallBackImageURL = null;
  private static URL kanbanImageURL = null;


  public TicketViewIcon()
  {
    try
    {
      fallBackImageURL = TicketViewIcon.class.getResource( "/com/inet/helpdesk/plugins/ticketlist/server/images/ticketviewfallback.png" );
      kanbanImageURL = TicketViewIcon.class.getResource("/com/inet/helpdesk/plugins/ticketlist/client/css/sprites/kanban.svg");
    }
    catch( Throwable t )
    {
      TicketListServerPlugin.LOGGER.error( t );
    }
  }

  @Override
  public String getMethodName()
  {
    return "ticketlist.ticketviewicon";
  }

  @Override
  public short getMethodType()
  {
    return 2;
  }

  @Override
  protected Void handleRequest( HttpServletRequest request,
                                HttpServletResponse response,
                                Void input,
                                UserAccount currentUser )
      throws ClientMessageException, ServerDataException
  {
    String viewID = request.getParameter( "viewid" );
    String iconKey = request.getParameter( "iconkey" );
    String requestedSize = request.getParameter( "size" );
    // A null or non-numeric size makes parseInt throw, which keeps the default of 16.
    int requestedSizeInt = DEFAULT_SIZE;
    try
    {
      requestedSizeInt = Integer.parseInt( requestedSize );
    }
    catch( NumberFormatException ignore )
    {
      // ignore wrong size number
    }

    URL iconURL = null;
    boolean iconCacheable = true;
    TicketViewDefinition matchedTicketViewDefinition = null;
    if( !StringFunctions.isEmpty( viewID ) )
    {
      TicketViewManager tvm = ServerPluginManager.getInstance().getSingleInstance( TicketViewManager.class );
      List<TicketViewDefinition> ticketViewDefinitions = tvm.getViewDefinitions();
      for( TicketViewDefinition ticketViewDefinition : ticketViewDefinitions )
      {
        // A definition with ID "queue" matches view ids "queue" and "queue.open" but not "queues";
        // the first match in list order wins.
        if( ticketViewDefinition.getID() != null && (ticketViewDefinition.getID().equals( viewID ) || (viewID != null && viewID.startsWith( ticketViewDefinition.getID() + "." ) ) ))
        {
          matchedTicketViewDefinition = ticketViewDefinition;
          iconURL = ticketViewDefinition.getIconURL( iconKey, requestedSizeInt );
          // Icons of custom views are served as not cacheable, while those of other views may be
          // cached.
          iconCacheable = !(ticketViewDefinition instanceof CustomTicketViewDefinition);
          break;
        }
      }
    }

    // An empty view id matches nothing yet keeps caching on, so its fallback icon can be cached.
    if( matchedTicketViewDefinition == null && !StringFunctions.isEmpty( viewID ) )
    {
      // No known view matches the requested id, so the served fallback icon must not be cached.
      iconCacheable = false;
    }

    // The kanban image is only a fallback for a matched kanban view whose definition returned no
    // icon; without a match the check is false.
    if(iconURL == null && isKanbanViewDefinition(matchedTicketViewDefinition))
    {
      iconURL = kanbanImageURL;
    }

    // Also reached when the kanban image was not found on the classpath.
    if( iconURL == null )
    {
      iconURL = fallBackImageURL;
    }

    try
    {
      AngularContentService.serveStaticContent(request,response,iconURL,null,"",iconCacheable);
    }
    catch( IOException e )
    {
      // Avoid handle ClientAbortException as exception
      if (!ServletErrorHandler.isClientAbort(e))
      {
        // Non-abort errors are only logged; unlike the field value icons, no second attempt with
        // the fallback is made.
        TicketListServerPlugin.LOGGER.error( e );
      }
    }


    return null;
  }

  /**
   * instanceof is false for null, so an unmatched view never counts as kanban.
   */
  private boolean isKanbanViewDefinition( TicketViewDefinition ticketViewDefinition )
  {
    return (ticketViewDefinition instanceof CustomTicketViewDefinition) && ((CustomTicketViewDefinition)ticketViewDefinition).isKanbanSubtype();
  }
}
