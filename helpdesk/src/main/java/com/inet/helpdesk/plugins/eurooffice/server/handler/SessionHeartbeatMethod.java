package com.inet.helpdesk.plugins.eurooffice.server.handler;

import com.inet.helpdesk.plugins.eurooffice.server.EditSession;
import com.inet.helpdesk.plugins.eurooffice.server.EditorServices;
import com.inet.helpdesk.plugins.eurooffice.server.data.SessionHeartbeatResponse;
import com.inet.helpdesk.plugins.eurooffice.server.data.SessionTokenRequest;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Keeps an editor session alive.
 */
public class SessionHeartbeatMethod extends ServiceMethod<SessionTokenRequest, SessionHeartbeatResponse>
{

  private final @Nonnull EditorServices editorService;

  /**
   * Creates a heartbeat method.
   *
   * @param editorService the editor services
   */
  public SessionHeartbeatMethod( @Nonnull EditorServices editorService )
  {
    this.editorService = editorService;
  }

  /**
   * Refreshes the activity timestamp of an existing editor session.
   *
   * @param request the current request
   * @param response the current response
   * @param params the request params
   * @return a response that reports the session as alive
   * @throws IOException if the request payload is invalid
   */
  public SessionHeartbeatResponse sendHeartbeat( @Nonnull HttpServletRequest request,
                                                 @Nonnull HttpServletResponse response, SessionTokenRequest params )
      throws IOException
  {
    // A null payload and a null token both throw before the session is authorized.
    if( params == null || params.getSessionToken() == null )
    {
      throw new IOException( "Missing session token." );
    }
    // Authorization runs before touch, so only a session authorized for this request gets its
    // activity refreshed.
    EditSession session = editorService.authorizeSession( request, params.getSessionToken() );
    editorService.getSessions().touch( session );
    // Always reports true; failures surface as exceptions from the calls above and are never
    // returned as false.
    return new SessionHeartbeatResponse( true );
  }

  @Override
  public String getMethodName()
  {
    return "eurooffice.session.heartbeat";
  }

  @Override
  public short getMethodType()
  {
    return 1;
  }

  @Override
  public SessionHeartbeatResponse invoke( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                          SessionTokenRequest params ) throws IOException
  {
    return sendHeartbeat( request, response, params );
  }

}
