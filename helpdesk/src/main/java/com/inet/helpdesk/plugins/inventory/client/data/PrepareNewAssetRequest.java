/*
 * Carries a list of parent ids as strings, the only input for preparing a new asset.
 */
package com.inet.helpdesk.plugins.inventory.client.data;

import com.inet.annotations.JsonData;

import java.util.List;

@JsonData
public class PrepareNewAssetRequest {

  private List<String> parentIds;

  private PrepareNewAssetRequest() {
  }

  public List<String> getParentIds() {
    return parentIds;
  }

}
