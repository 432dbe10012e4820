/*
 * Presents an InventoryCacheAction in the maintenance cache view. The details text, the need for
 * polling and the progress all come from the status that action last captured. The action's
 * updateAction must therefore have run before these getters are called, because they use that
 * status directly.
 */
package com.inet.helpdesk.plugins.inventory.server.maintenance.cache;

import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.maintenance.api.cache.MaintenanceCacheAction;
import com.inet.maintenance.api.cache.MaintenanceCacheExtension;
import com.inet.search.index.IndexerStatus;

/**
 * Extension for the inventory index cache tasks
 */
public class InventoryCacheExtension implements MaintenanceCacheExtension {

  private InventoryCacheAction action;

  /**
   * Create a new instance
   *
   * @param action the action to use
   */
  public InventoryCacheExtension(InventoryCacheAction action) {
    this.action = action;
  }

  @Override
  public MaintenanceCacheAction getCacheAction() {
    return action;
  }

  @Override
  public String getTitle() {
    return AssetManager.MSG.getMsg( "maintenance.cache.title");
  }

  @Override
  public String getDescription() {
    return AssetManager.MSG.getMsg( "maintenance.cache.description");
  }

  @Override
  public String getDetailsMessage() {
    IndexerStatus indexerStatus = action.getStatus();
    return AssetManager.MSG.getMsg("maintenance.cache.details", indexerStatus.getStatistics());
  }

  @Override
  public String getDetailsLink() {
    return null;
  }

  @Override
  public boolean getNeedsPolling() {
    IndexerStatus indexerStatus = action.getStatus();
    // Polling continues only while the captured status reports that indexing is running.
    return indexerStatus.isRunning();
  }

  @Override
  public int getProgress() {
    // Returns -1 while indexing is not running, and 0 while it is running with nothing counted to
    // index.
    IndexerStatus indexerStatus = action.getStatus();
    long toBeIndexed = indexerStatus.getToBeIndexed();
    if(indexerStatus.isRunning()) {
      if(toBeIndexed <= 0) {
        return 0;
      } else {
        // two integers shall cause a long division
        long currentlyDone = indexerStatus.getIndexed();
        // Multiplying by 100L keeps the arithmetic in long; for example, 250 indexed of 1000 gives
        // 25.
        return (int)((100L * currentlyDone) / toBeIndexed);
      }
    } else {
      return -1;
    }
  }
}
