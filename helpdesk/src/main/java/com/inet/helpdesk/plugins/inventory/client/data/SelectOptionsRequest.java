/*
 * Holds the parameters for loading the options of a select field: a list of ticket ids, a field
 * key, a search term, and a chunk size with a current size.
 */
package com.inet.helpdesk.plugins.inventory.client.data;

import com.inet.annotations.JsonData;

import java.util.List;

@JsonData
public class SelectOptionsRequest {

  //the ticket ids for which the select options should be loaded.
  private List<Integer> ticketIds;

  private String fieldKey;

  private String searchTerm;

  /**
   * Both sizes are plain ints, so if they are never assigned they read as 0.
   */
  private int chunkSize;

  private int currentSize;

  private SelectOptionsRequest() {
  }

  public List<Integer> getTicketIds() {
    return ticketIds;
  }

  public String getFieldKey() {
    return fieldKey;
  }

  public String getSearchTerm() {
    return searchTerm;
  }

  public int getChunkSize() {
    return chunkSize;
  }

  public int getCurrentSize() {
    return currentSize;
  }
}
