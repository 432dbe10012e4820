/*
 * Returns the GUID of the saved asset, set by the public constructor.
 */
package com.inet.helpdesk.plugins.inventory.client.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

@JsonData
public class SaveAssetResponse {

  private GUID id;

  private SaveAssetResponse() {
  }

  public SaveAssetResponse(GUID id) {
    this.id = id;
  }

}
