/*
 * Wraps a single InventoryViewSettings object, set by the public constructor and returned by
 * getViewSettings. The private no-argument constructor leaves it null.
 */
package com.inet.helpdesk.plugins.inventory.client.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.inventory.client.handler.InventoryViewSettings;

@JsonData
public class ViewSettingState {

  private InventoryViewSettings viewSettings;

  private ViewSettingState() {
  }

  public ViewSettingState(InventoryViewSettings viewSettings) {
    this.viewSettings = viewSettings;
  }

  public InventoryViewSettings getViewSettings() {
    return viewSettings;
  }
}
