/*
 * Carries the parameters of an asset lookup: a search term, a grouping key, tree visibility and
 * filter strings, a chunk size and a current size, plus a request number. Nothing in the class
 * assigns these fields, and they are only read through getters.
 */
package com.inet.helpdesk.plugins.inventory.client.data;

import com.inet.annotations.JsonData;

@JsonData
public class GetAssetsRequest {

  private int requestNumber;

  private String searchTerm;

  private String groupingKey;

  private String treeVisibility;

  private String treeFilter;

  private int chunkSize;

  private int currentSize;

  public String getSearchTerm() {
    return searchTerm;
  }

  public String getGroupingKey() {
    return groupingKey;
  }

  public String getTreeVisibility() {
    return treeVisibility;
  }

  public String getTreeFilter() {
    return treeFilter;
  }

  public int getChunkSize() {
    return chunkSize;
  }

  public int getCurrentSize() {
    return currentSize;
  }

  public int getRequestNumber() {
    return requestNumber;
  }
}
