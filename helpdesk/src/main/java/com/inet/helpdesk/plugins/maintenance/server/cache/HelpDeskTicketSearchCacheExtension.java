/*
 * Maintenance cache entry for ticket search that pairs the given action with live status read from
 * the MaintenanceConnector. Each status method looks up the connector again and combines two
 * indexers, the ticket indexer and the step indexer. The details message receives each indexer's
 * running flag as 1 or 0 plus its statistics. Polling is requested while either indexer runs, and
 * progress merges both counts into one percentage. Title and description are fixed localized
 * messages, and no details link is offered.
 */
package com.inet.helpdesk.plugins.maintenance.server.cache;

import com.inet.helpdesk.core.data.MaintenanceConnector;
import com.inet.helpdesk.plugins.maintenance.HelpDeskMaintenanceServerPlugin;
import com.inet.logging.LogManager;
import com.inet.maintenance.api.cache.MaintenanceCacheAction;
import com.inet.maintenance.api.cache.MaintenanceCacheExtension;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.index.IndexerStatus;

/**
 * This class reloads the cache which tickets are stored in, and links together the frontend action and the backend.
 */
public class HelpDeskTicketSearchCacheExtension implements MaintenanceCacheExtension
{
  private MaintenanceCacheAction cacheAction;

  /**
   * Create the cache-extension.
   * 
   * @param cacheAction to set as action
   */
  public HelpDeskTicketSearchCacheExtension( MaintenanceCacheAction cacheAction )
  {
    this.cacheAction = cacheAction;
  }

  @Override
  public MaintenanceCacheAction getCacheAction()
  {
    return cacheAction;
  }

  @Override
  public String getTitle()
  {
    return HelpDeskMaintenanceServerPlugin.MSG.getMsg( "ticketSearchCache.title" );
  }

  @Override
  public String getDescription()
  {
    return HelpDeskMaintenanceServerPlugin.MSG.getMsg( "ticketSearchCache.description" );
  }

  @Override
  public String getDetailsMessage()
  {
    MaintenanceConnector connector = getMaintenanceConnector();
    IndexerStatus indexerStatus = connector.getIndexerStatus();
    IndexerStatus stepIdxStatus = connector.getReaStepIndexerStatus();
    return HelpDeskMaintenanceServerPlugin.MSG.getMsg( "ticketSearchCache.detailsmessage",
                                                       indexerStatus.isRunning() ? 1 : 0,
                                                       indexerStatus.getStatistics(),
                                                       stepIdxStatus.isRunning() ? 1 : 0,
                                                       stepIdxStatus.getStatistics() );
  }

  @Override
  public String getDetailsLink()
  {
    return null;
  }

  @Override
  public boolean getNeedsPolling()
  {
    MaintenanceConnector connector = getMaintenanceConnector();
    IndexerStatus indexerStatus = connector.getIndexerStatus();
    IndexerStatus stepIdxStatus = connector.getReaStepIndexerStatus();
    boolean running = indexerStatus.isRunning() || stepIdxStatus.isRunning();
    LogManager.getLogger( "Maintenance" ).debug( "The HelpDesk Ticket Indexer is running: " + running );
    return running;
  }

  @Override
  public int getProgress()
  {
    MaintenanceConnector connector = getMaintenanceConnector();
    IndexerStatus indexerStatus = connector.getIndexerStatus();
    IndexerStatus stepIdxStatus = connector.getReaStepIndexerStatus();
    long index1 = indexerStatus.getIndexed();
    long index2 = stepIdxStatus.getIndexed();
    final int progress;
    // When both indexed counts are negative, the progress is reported as 0 and no division takes
    // place.
    if( index1 < 0 && index2 < 0 )
    {
      progress = 0;
    }
    else
    {
      // An indexer with a negative indexed count is counted as complete, using its full
      // toBeIndexed. For example, ticket indexer -1 of 200 and step indexer 50 of 100 give
      // floor(250 / 300 * 100) = 83.
      if( index1 < 0 )
        index1 = indexerStatus.getToBeIndexed();
      if( index2 < 0 )
        index2 = stepIdxStatus.getToBeIndexed();

      long toBeIndexed = indexerStatus.getToBeIndexed() + stepIdxStatus.getToBeIndexed();
      // The casts to double avoid integer division, and floor truncates, so 99.9 percent reports
      // as 99 until everything is indexed.
      progress = (int)Math.floor( ( (double)( index1 + index2 ) / (double)toBeIndexed ) * 100 );
    }
    LogManager.getLogger( "Maintenance" ).debug( "Current HelpDesk Ticket Index Progress: " + progress + "%" );
    return progress;
  }

  /**
   * The connector is looked up on each call, so every status read uses the currently registered
   * connector instance.
   */
  private MaintenanceConnector getMaintenanceConnector()
  {
    return ServerPluginManager.getInstance().getSingleInstance( MaintenanceConnector.class );
  }
}
