package com.inet.helpdesk.plugins.setupwizard.api;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.TicketManagerVetoPower;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStepsExecutionListener;

/**
 * {@link SetupStepsExecutionListener} used to trigger a re-indexing of the tickets.
 */
@InternalApi
public class ReIndexTicketsListener implements SetupStepsExecutionListener
{
  /**
   * Requests a re-indexing of all tickets after the setup.
   */
  public static void triggerReIndexOfTicketsAfterSetup()
  {
    // This is static, so any step can request the re-index without holding a listener instance.
    SetupLogger.LOGGER.info("Reindex all tickets after setup");
    TicketManagerVetoPower.requestReIndexing();
  }
}
