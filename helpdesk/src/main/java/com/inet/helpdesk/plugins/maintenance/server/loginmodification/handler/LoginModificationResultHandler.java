/*
 * Previews a login modification without applying it by finding the registered task whose key
 * matches and returning its calcLoginModificationResult. It follows the same key lookup as the
 * execute handler, but it catches every exception instead of only ServerDataException.
 */
package com.inet.helpdesk.plugins.maintenance.server.loginmodification.handler;

import com.inet.helpdesk.plugins.maintenance.HelpDeskMaintenanceServerPlugin;
import com.inet.helpdesk.plugins.maintenance.server.loginmodification.api.LoginModificationTask;
import com.inet.helpdesk.plugins.maintenance.server.loginmodification.data.LoginModificationResultRequestData;
import com.inet.helpdesk.plugins.maintenance.server.loginmodification.data.LoginModificationResultResponseData;
import com.inet.http.ClientMessageException;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.plugin.ServerPluginManager;

import java.util.List;

/**
 * Calculates the result of a login modification without executing it
 */
public class LoginModificationResultHandler extends MaintenanceHandler<LoginModificationResultRequestData, LoginModificationResultResponseData>
{

  @Override
  public LoginModificationResultResponseData invoke( LoginModificationResultRequestData input ) throws ClientMessageException
  {
    HelpDeskMaintenanceServerPlugin.LOGGER.debug( "LoginModificationResultHandler invoke called" );
    try
    {
      List<LoginModificationTask> list = ServerPluginManager.getInstance().get( LoginModificationTask.class );
      for( LoginModificationTask task : list )
      {
        if( task.getKey().equals( input.getKey() ) )
        {
          // The first task with a matching key is used, and its prediction is returned as is.
          return task.calcLoginModificationResult( input.getParams() );
        }
      }
      throw new ClientMessageException( HelpDeskMaintenanceServerPlugin.MSG.getMsg( "loginmodification.error.tasknotfound" ) );
    }
    catch( Exception sde )
    {
      // The catch also traps the not-found ClientMessageException thrown above, so it is rethrown
      // unchanged rather than logged and wrapped a second time.
      if( sde instanceof ClientMessageException )
      {
        throw (ClientMessageException)sde;
      }
      HelpDeskMaintenanceServerPlugin.LOGGER.error( sde );
      // Unlike the execute handler, the client receives the exception's own message rather than a
      // user-friendly one.
      throw new ClientMessageException( sde.getMessage() );
    }
  }

  public String getMethodName()
  {
    // Name under which the client requests the preview; execution uses a separate name.
    return "maintenance_loginmodification_result";
  }

}
