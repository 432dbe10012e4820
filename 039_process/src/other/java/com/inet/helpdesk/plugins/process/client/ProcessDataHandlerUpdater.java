/*
 * Keeps ProcessDataHandler in step with the server: a server response carries a data version as
 * JSON, and one newer than the cached version makes the handler reload and notify its listeners.
 */
package com.inet.helpdesk.plugins.process.client;

import com.inet.helpdesk.core.control.PluginDataCacheUpdater;
import com.inet.helpdesk.core.provider.SessionDataProvider;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.shared.rpc.RPCUtils;

public class ProcessDataHandlerUpdater implements PluginDataCacheUpdater
{

  /**
   * The process data handler that holds process data on the client side
   */
  private final ProcessDataHandler handler;


  @Inject
  public ProcessDataHandlerUpdater(ProcessDataHandler handler)
  {
    this.handler = handler;
  }


  @Override
  public long getCachedDataVersion()
  {
    return handler.getCachedVersion();
  }


  @Override
  public void notifyServerResponse(String jsonData, SessionDataProvider sessionData)
  {
      if (jsonData != null) {
          long newVersion = (Long)RPCUtils.fromJson(jsonData, Long.class);
          // For example cached 4 and response 5 reloads; an unloaded cache (-1) reloads for any
          // non-negative version.
          if (newVersion > handler.getCachedVersion()) {
              handler.updateData();
          }
      }
  }

}
