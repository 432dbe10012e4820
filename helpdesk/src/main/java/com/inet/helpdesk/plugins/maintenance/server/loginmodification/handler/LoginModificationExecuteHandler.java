/*
 * Runs a login modification by finding the registered LoginModificationTask whose key matches the
 * request and calling its executeLoginModification with the request parameters. The task list is
 * fetched from the server plugin manager on every call, and the first task with a matching key
 * wins. A ServerDataException from the task is logged and reaches the client as a
 * ClientMessageException with a user-friendly message.
 */
package com.inet.helpdesk.plugins.maintenance.server.loginmodification.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.maintenance.HelpDeskMaintenanceServerPlugin;
import com.inet.helpdesk.plugins.maintenance.server.loginmodification.api.LoginModificationTask;
import com.inet.helpdesk.plugins.maintenance.server.loginmodification.data.LoginModificationExecuteRequestData;
import com.inet.helpdesk.plugins.maintenance.server.loginmodification.data.LoginModificationResultResponseData;
import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.plugin.ServerPluginManager;

import java.util.List;

/**
 * Execute the login modification
 */
public class LoginModificationExecuteHandler extends MaintenanceHandler<LoginModificationExecuteRequestData, LoginModificationResultResponseData>
{

  public String getMethodName()
  {
    // Name under which the client calls this handler; the preview handler uses a separate name.
    return "maintenance_loginmodification_execute";
  }

  @Override
  public LoginModificationResultResponseData invoke( LoginModificationExecuteRequestData input ) throws ClientMessageException
  {
    HelpDeskMaintenanceServerPlugin.LOGGER.debug( "LoginModificationExecuteHandler invoke called" );
    try
    {
      List<LoginModificationTask> list = ServerPluginManager.getInstance().get( LoginModificationTask.class );
      for( LoginModificationTask task : list )
      {
        // A request whose key is null or unknown matches no task and ends in the not-found error
        // below.
        if( task.getKey().equals( input.getKey() ) )
        {
          return task.executeLoginModification( input.getParams() );
        }
      }
      // Reached when no task matched, including when no tasks are registered at all.
      throw new ClientMessageException( HelpDeskMaintenanceServerPlugin.MSG.getMsg( "loginmodification.error.tasknotfound" ) );
    }
    catch( ServerDataException sde )
    {
      HelpDeskMaintenanceServerPlugin.LOGGER.error( sde );
      throw new ClientMessageException( StringFunctions.getUserFriendlyErrorMessage( sde ) );
    }
  }

}
