/*
 * A maintenance cache action that, when run, clears the asset cache and rebuilds the asset search
 * index. updateAction takes a snapshot of the indexer status in a transient field, which
 * InventoryCacheExtension reads later.
 */
package com.inet.helpdesk.plugins.inventory.server.maintenance.cache;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.maintenance.api.cache.MaintenanceCacheAction;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.index.IndexerStatus;

@JsonData
public class InventoryCacheAction extends MaintenanceCacheAction {

  /**
   * Holds the last snapshot from updateAction and stays null until that method first runs;
   * transient excludes it from Java serialization.
   */
  private transient IndexerStatus indexerStatus;

  /**
   * Creates a new instance.
   */
  public InventoryCacheAction() {
    super( "reloadInventoryCache" );
  }

  @Override
  public void updateAction() {
    IndexSearchEngine<GUID> searchEngine = AssetManager.getInstance().getSearchEngine();
    boolean isRunning = searchEngine.isReindexRunning();
    int indexedEntries = searchEngine.getIndexCountOfIDs();
    // The status is computed from the number of IDs currently in the index.
    indexerStatus = searchEngine.getIndexerStatus( indexedEntries );
    // The default state is driven by whether a reindex is running.
    setDefaultState( isRunning );
  }

  @Override
  public String executeAction() throws ClientMessageException {
    AssetManager.getInstance().maintenance().clearCacheAndReIndex();
    return getDefaultExecuteActionMessage();
  }

  /**
   * Get the last status counted by updateAction
   *
   * @return the status or null;
   */
  IndexerStatus getStatus() {
    return indexerStatus;
  }
}
