/*
 * Saves two process defaults into the server configuration, but only for callers with the
 * configuration permission. When a recovery configuration is named, the values are written there
 * instead of into the current configuration. The two values are taken from the client's settings
 * map and stored without conversion.
 */
package com.inet.helpdesk.plugins.ticketprocess.client.handler;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.plugins.ticketprocess.client.data.SaveDefaultSettingsRequest;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Service method to save the configured default settings for a process.
 *
 *
 */
public class SaveDefaultSettings extends AbstractTicketProcessHandler<SaveDefaultSettingsRequest, Void>
{

  @Override
  public String getMethodName()
  {
    return "ticketprocess.savedefaultsettings";
  }

  @Override
  public Void handle( HttpServletRequest req, HttpServletResponse resp,
                      SaveDefaultSettingsRequest payload ) throws IOException
  {

    // Check global permission:
    if( !SystemPermissionChecker.checkAccess( Permission.CONFIGURATION ) )
    {
      // The permission is checked before any configuration is looked up, so a denied caller
      // changes nothing.
      throw new AccessDeniedException( Permission.CONFIGURATION );
    }

    Configuration config = ConfigurationManager.getInstance().getCurrent();
    // A non-empty recovery configuration name takes precedence over the current configuration.
    String recoveryConfiguration = ConfigurationManager.getRecoveryConfiguration();
    if( !StringFunctions.isEmpty( recoveryConfiguration ) )
    {
      config = ConfigurationManager.getInstance().get( recoveryConfiguration );
    }

    if( config == null )
    {
      // Reached when the chosen configuration cannot be resolved, for example a recovery
      // configuration name that no longer matches a stored configuration.
      throw new ClientMessageException( "The configuration does not exist anymore." );
    }

    // The client key autoResourceAccess maps to the default additional access level, and
    // canBeChangedWhenActive maps to whether processes are editable on application; the values are
    // put as received.
    config.put( TicketProcessManager.CONFIG_DEFAULT_ADDITIONAL_ACCESS_LEVEL,
                payload.getDefaultSettings().get( "autoResourceAccess" ) );
    config.put( TicketProcessManager.CONFIG_DEFAULT_PROCESS_EDITABLE_ON_APPLICATION,
                payload.getDefaultSettings().get( "canBeChangedWhenActive" ) );

    return null;
  }

}
