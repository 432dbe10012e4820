package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.http.ClientMessageException;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * AbstractServiceMethod that translates the exception messages
 *
 * @param <InputType>
 * @param <OutputType>
 */
public abstract class AbstractTicketListHandler<InputType, OutputType> extends ServiceMethod<InputType, OutputType>
{

  @Override
  public short getMethodType()
  {
    return 1;
  }
  
  /**
   * Passes the current user account to handleRequest. A ServerDataException is logged and rethrown
   * as a ClientMessageException so the client gets a message instead of a server error.
   */
  @Override
  public OutputType invoke( HttpServletRequest request, HttpServletResponse response, InputType data ) throws IOException
  {
    try
    {
      return handleRequest( request, response, data, UserManager.getInstance().getCurrentUserAccount() );
    }
    catch( ServerDataException e )
    {
      TicketListServerPlugin.LOGGER.error( e );
      Throwable cause = e;
      // Only one level of cause is unwrapped. A ClientMessageException nested deeper is not found
      // and gets wrapped with the outer cause's message.
      if( cause.getCause() != null )
      {
        cause = cause.getCause();
      }
      if(cause instanceof ClientMessageException)
      {
        throw (ClientMessageException)cause; 
      }
      else
      {
        throw new ClientMessageException(cause.getMessage());
      }
    }
  }
  
  /**
   * Overwrite this method, to do sync stuff
   * 
   * @param request the HttpServletRequest
   * @param response the HttpServletResponse
   * @param data the data
   * @param currentUser the current user
   * @return the response object
   * @throws ClientMessageException may be thrown
   * @throws ServerDataException may be thrown
   */
  protected abstract OutputType handleRequest( HttpServletRequest request, HttpServletResponse response, InputType data, UserAccount currentUser ) throws ClientMessageException, ServerDataException; 
  

}
