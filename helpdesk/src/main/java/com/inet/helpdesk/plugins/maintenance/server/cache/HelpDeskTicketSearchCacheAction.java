/*
 * Maintenance action that restarts ticket search indexing and empties the ticket cache.
 * updateAction sets whether it can run: until the ticket manager veto has been processed it stays
 * disabled with a waiting title. After that it is enabled only when connectionCreated has been
 * called and neither the ticket indexer nor the step indexer is running. executeAction triggers
 * the indexer, clears all cached tickets and returns a localized result message.
 */
package com.inet.helpdesk.plugins.maintenance.server.cache;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.data.ConnectionCreationListener;
import com.inet.helpdesk.core.data.MaintenanceConnector;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketManagerVetoPower;
import com.inet.helpdesk.plugins.maintenance.HelpDeskMaintenanceServerPlugin;
import com.inet.http.ClientMessageException;
import com.inet.maintenance.api.cache.MaintenanceCacheAction;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.veto.VetoManager;
import com.inet.search.index.IndexerStatus;

@JsonData
public class HelpDeskTicketSearchCacheAction extends MaintenanceCacheAction implements ConnectionCreationListener
{
  /**
   * Set once by connectionCreated and never reset here; until it is set, updateAction keeps the
   * action disabled even when both indexers are idle.
   */
  private boolean connectionCreated;

  public HelpDeskTicketSearchCacheAction()
  {
    super( "reloadTicketSearchCache" );
  }

  @Override
  public void updateAction()
  {
    boolean ticketIndexInitialized = VetoManager.getInstance().isAlreadyProcessed( TicketManagerVetoPower.TYPE );
    if( !ticketIndexInitialized )
    {
      setEnabled( false );
      setTitle( HelpDeskMaintenanceServerPlugin.MSG.getMsg( "ticketSearchCacheAction.title.waiting" ) );
      return;
    }

    MaintenanceConnector maintenanceConnector = ServerPluginManager.getInstance().getSingleInstance( MaintenanceConnector.class );
    IndexerStatus indexerStatus = maintenanceConnector.getIndexerStatus();
    IndexerStatus stepIdxStatus = maintenanceConnector.getReaStepIndexerStatus();
    setEnabled( connectionCreated && !indexerStatus.isRunning() && !stepIdxStatus.isRunning() );
    // The title key follows the enabled flag just computed, so "no connection yet" and "an indexer
    // is running" both show the same disabled title.
    String msgKey = isEnabled() ? "ticketSearchCacheAction.title.enabled" : "ticketSearchCacheAction.title.disabled";
    setTitle( HelpDeskMaintenanceServerPlugin.MSG.getMsg( msgKey ) );
  }

  @Override
  public String executeAction() throws ClientMessageException
  {
    MaintenanceConnector maintenanceConnector = ServerPluginManager.getInstance().getSingleInstance( MaintenanceConnector.class );
    maintenanceConnector.triggerIndexer();
    TicketManager.getMaintenance().clearAllTicketsInCache();
    return HelpDeskMaintenanceServerPlugin.MSG.getMsg( "actionresult.indexerstarted" );
  }

  @Override
  public void connectionCreated()
  {
    connectionCreated = true;
  }
}
