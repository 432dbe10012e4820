/*
 * Names the assets to move by their string ids, together with the string id of the parent they go
 * under.
 */
package com.inet.helpdesk.plugins.inventory.client.data;

import com.inet.annotations.JsonData;

import java.util.List;

@JsonData
public class MoveAssetRequest {

  private List<String> ids;

  private String parentId;

  private MoveAssetRequest() {
  }

  public List<String> getIds() {
    return ids;
  }

  public String getParentId() {
    return parentId;
  }

}
