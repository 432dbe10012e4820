/*
 * Serves the ticket list Angular page for both GET and POST requests. A POST with a non-blank
 * newTicketData parameter becomes a GET whose template replacements carry that data, and any other
 * POST goes to the base class. handleGet refuses temporary accounts that are not supporters. It
 * then fills the NEW_TICKET_DATA placeholder, builds the page metadata with template, name, PWA
 * settings and scripts, and passes it to AngularContentService.
 */
package com.inet.helpdesk.plugins.ticketlist;

import com.inet.authentication.AccessForbiddenException;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ModuleMetaData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;

/**
 * The AngularApplicationServlet serves Angular Apps
 */
public class TicketListAngularApplicationServlet extends AngularApplicationServlet
{
  // check once, when the class is loaded, whether the dashboard plugin is loaded
  private static final boolean dashboardPluginLoaded = ServerPluginManager.getInstance().isPluginLoaded( "dashboard" );

  public TicketListAngularApplicationServlet()
  {
    // Binds the servlet to the same path constant that TicketListModule.getPath returns, so the
    // module and its servlet share one URL.
    super( TicketListModule.PATH );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void handlePost( HttpServletRequest req, HttpServletResponse resp, String subpath,
                             HashMap<String, String> replacements ) throws IOException
  {
    // if some help has submitted ticket data with a POST request the data is send to the client with the html code
    String newTicketData = req.getParameter( "newTicketData" );

    // if there is no data send this should act like a get request
    if( newTicketData == null || newTicketData.isBlank() )
    {
      // With no ticket data the base class handles the POST, and NEW_TICKET_DATA is not set here.
      super.handlePost( req, resp, subpath, replacements );
    }
    else
    {
      // The caller may pass null. A non-null map is changed in place, so the caller also sees the
      // added entry.
      if (replacements == null) {replacements = new HashMap<>();}
      replacements.put( "NEW_TICKET_DATA", newTicketData );
      // Routes through handleGet so the access check and page assembly run only once; its
      // putIfAbsent keeps this posted value instead of overwriting it.
      handleGet( req, resp, subpath, replacements );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void handleGet( HttpServletRequest request, HttpServletResponse response, String path,
                         HashMap<String, String> replacements ) throws IOException
  {
    UserAccount user = UserManager.getInstance().getCurrentUserAccount();

    // Same condition as TicketListModule.isInternal. A null current user passes this check.
    if( user != null && user.getAccountType() == UserAccountType.Temp && !HDUsersAndGroups.isSupporter( user ) )
    {
      throw new AccessForbiddenException();
    }

    if (replacements == null) {replacements = new HashMap<>();}
    // Gives the placeholder a value when nothing was posted, e.g. a plain GET yields
    // NEW_TICKET_DATA = "undefined".
    replacements.putIfAbsent( "NEW_TICKET_DATA","undefined");

    ModuleMetaData pathMetaData = new ModuleMetaData( getPath(), getClass().getResource( "/com/inet/helpdesk/plugins/ticketlist/client/ticketlistapp.html" ) );
    pathMetaData.setName( TicketListServerPlugin.PLUGIN_MSG.getMsg( "moduleName" ) );

    pathMetaData.setPWAEnabled( true );
    pathMetaData.setShowPwaPrompt( true );

    pathMetaData.addJsPath( "helpdesk.ticket.js" );
    pathMetaData.addJsPath( "helpdesk.ticket.extensions.js" );
    pathMetaData.addJsPath( "helpdesk.attachmentdisplay.js" );
    // The flag is read once when the class loads, so a dashboard plugin loaded later is not seen
    // here.
    if( dashboardPluginLoaded )
    {
      pathMetaData.addJsPath( "dashboard-i18n.js" );
    }

    AngularContentService.serveTemplate( request, response, replacements, pathMetaData );
  }
}
