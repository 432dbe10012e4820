/*
 * Returns a string map of values, a second map named inheritedFields from string keys to
 * AssetView.ValueSource, and a parent GUID. All three are set by the only constructor.
 */
package com.inet.helpdesk.plugins.inventory.client.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.id.GUID;

import java.util.Map;

@JsonData
public class PrepareNewAssetResponse {

  private Map<String, String> values;

  private Map<String, AssetView.ValueSource> inheritedFields;

  private GUID parentId;

  public PrepareNewAssetResponse(Map<String, String> values, Map<String, AssetView.ValueSource> inheritedFields, GUID parentId) {
    this.values = values;
    this.inheritedFields = inheritedFields;
    this.parentId = parentId;
  }

}
