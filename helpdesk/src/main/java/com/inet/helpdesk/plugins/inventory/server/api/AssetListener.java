package com.inet.helpdesk.plugins.inventory.server.api;

import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;

import javax.annotation.Nullable;

/**
 * Listener that is informed when an asset is changed
 */
public interface AssetListener
{

  /**
   * Called with the asset before and after a change; either side may be null.
   */
  void assetChanged( @Nullable AssetView oldAsset, @Nullable AssetView newAsset );

}
