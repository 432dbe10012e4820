/*
 * Describes the tickets integration to the dashboard. It gives a fixed extension name, plus a
 * display name and description read from the plugin's server messages each time they are
 * requested.
 */
package com.inet.helpdesk.plugins.ticketlist.server.dashboard;

import com.inet.dashboard.api.DashboardIntegrationKey;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;

import javax.annotation.Nonnull;

/**
 * DashboardIntegrationKey for dashboard extension, it defines an integration to tickets
 *
 */
public class TicketsDashboardIntegrationKey implements DashboardIntegrationKey
{
  /**
   * Fixed identifier returned by getExtensionName.
   */
  public static final String NAME = "dashboard.integration.tickets";

  @Override
  public @Nonnull String getExtensionName()
  {
    return NAME;
  }

  @Override
  public @Nonnull String getDisplayName()
  {
    return TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.dashboard.integration.displayname" );
  }

  @Override
  public @Nonnull String getDescription()
  {
    return TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.dashboard.integration.description" );
  }

}
