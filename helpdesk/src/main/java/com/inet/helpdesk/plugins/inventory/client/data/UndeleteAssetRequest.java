/*
 * Lists the string ids of assets to undelete, plus a subAssets flag read through isSubAssets.
 */
package com.inet.helpdesk.plugins.inventory.client.data;

import com.inet.annotations.JsonData;

import java.util.List;

@JsonData
public class UndeleteAssetRequest {

  private List<String> ids;
  private boolean subAssets;

  private UndeleteAssetRequest() {
  }

  public List<String> getIds() {
    return ids;
  }

  public boolean isSubAssets() {
    return subAssets;
  }
}
