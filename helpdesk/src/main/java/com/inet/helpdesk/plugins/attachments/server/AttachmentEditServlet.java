package com.inet.helpdesk.plugins.attachments.server;

import com.inet.authentication.base.LoginManager;
import com.inet.classloader.I18nMessages;
import com.inet.lib.util.StringFunctions;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ModuleMetaData;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;

import javax.annotation.Nonnull;

/**
 * Serves the Angular application to edit an existing attachment
 */
public class AttachmentEditServlet extends AngularApplicationServlet
{
  /**
   * Context path
   */
  public static final String CONTEXT = "/editattachment";

  /**
   * Message bundle that supplies the display name and description of the module.
   */
  private static final I18nMessages MSG = new I18nMessages( "com.inet.helpdesk.plugins.attachments.server.i18n.Attachments", AttachmentEditServlet.class );

  /**
   * Default Constructor.
   */
  public AttachmentEditServlet()
  {
    super( CONTEXT );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void service( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response ) throws ServletException, IOException
  {
    // check that the servlet is always used by a logged on user!
    if( UserManager.getInstance().getCurrentUserAccount() == null && !LoginManager.forceLogin( request, response ) )
    {
      // already done by LoginManager#forceLogin
      return;
    }

    // Reached only when a user account is current or forceLogin returned true. Otherwise
    // forceLogin has already produced the response.
    super.service( request, response );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void handleGet( HttpServletRequest request, HttpServletResponse response, String pathInfo, HashMap<String, String> replace ) throws IOException
  {
    // Callers may pass null, so a fresh map is made to hold the values put below.
    if( replace == null )
    {
      replace = new HashMap<>();
    }

    _putReplaceValues( pathInfo, replace );

    ModuleMetaData moduleMetaData = new ModuleMetaData( getPath(), getClass().getResource( "/com/inet/helpdesk/plugins/attachments/client/html/attachmentedit.html" ) );
    moduleMetaData.setName( MSG.getMsg( "webapi.displayName" ) );
    moduleMetaData.setDescription( MSG.getMsg( "webapi.description" ) );
    moduleMetaData.addJsPath( "editattachment-i18n.js" );
    AngularContentService.serveTemplate( request, response, replace, moduleMetaData );
  }

  /**
   * Adds the required information to the replace map
   * @param pathInfo the path info of the request, may be <code>null</code>
   * @param replace the replace map to fill
   */
  private void _putReplaceValues( String pathInfo, HashMap<String, String> replace )
  {
    // A null pathInfo becomes "" so the placeholder is still filled. The value is HTML-encoded
    // because it goes into the served HTML template.
    replace.put( "attachment_inner_path", StringFunctions.encodeHTML( pathInfo == null ? "" : pathInfo, false ) );
  }
}
