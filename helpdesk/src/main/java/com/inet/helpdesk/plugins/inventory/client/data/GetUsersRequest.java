/*
 * Holds the input of a user lookup: a request number, a filter string, a chunk size, a current
 * size, and a flag for including an empty entry.
 */
package com.inet.helpdesk.plugins.inventory.client.data;

import com.inet.annotations.JsonData;

@JsonData
public class GetUsersRequest {

  private int requestNumber;

  private boolean includeEmptyEntry = false;

  private String filter;

  private int chunkSize;

  private int currentSize;

  public int getRequestNumber() {
    return requestNumber;
  }

  public boolean isIncludeEmptyEntry() {
    return includeEmptyEntry;
  }

  public String getFilter() {
    return filter;
  }

  public int getChunkSize() {
    return chunkSize;
  }

  public int getCurrentSize() {
    return currentSize;
  }
}
