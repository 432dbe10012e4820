package com.inet.helpdesk.plugins.inventory.client.data;

import com.inet.annotations.JsonData;

/**
 * Request to get more children for a specific parent node.
 */
@JsonData
public class LoadMoreChildrenRequest {
  /**
   * Node id as a String. It is null when the request omits it.
   */
  private String id;

  private LoadMoreChildrenRequest() {
  }

  public String getId() {
    return id;
  }

}
