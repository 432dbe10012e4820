/*
 * Returns a list of AssetOption entries together with a total count and a response number, all
 * three set by the public constructor and read through getters.
 */
package com.inet.helpdesk.plugins.inventory.client.data;

import com.inet.annotations.JsonData;

import java.util.List;

@JsonData
public class GetAssetsResponse {

  private List<AssetOption> assets;

  //the previous request number
  private int responseNumber;

  private int totalCount;

  private GetAssetsResponse() {
  }

  public GetAssetsResponse(int responseNumber, List<AssetOption> assets, int totalCount) {
    this.responseNumber = responseNumber;
    this.assets = assets;
    this.totalCount = totalCount;
  }

  public int getTotalCount() {
    return totalCount;
  }

  public int getResponseNumber() {
    return responseNumber;
  }

  public List<AssetOption> getAssets() {
    return assets;
  }

}
