package com.inet.helpdesk.plugins.ticketlist.api.data;

import com.inet.annotations.JsonData;

import java.util.List;

@JsonData
public class SelectOptionsRequest
{

  private List<Integer> ticketIds;

  private String fieldKey;

  private String searchTerm;

  private int chunkSize;

  private int currentSize;

  @SuppressWarnings("unused")
  private SelectOptionsRequest()
  {
    // needed for json
  }

  /**
   * @return the ticketIds
   */
  public List<Integer> getTicketIds()
  {
    return ticketIds;
  }

  /**
   * @return the fieldKey
   */
  public String getFieldKey()
  {
    return fieldKey;
  }

  /**
   * @return the searchTerm
   */
  public String getSearchTerm()
  {
    return searchTerm;
  }

  /**
   * @return the chunkSize
   */
  public int getChunkSize()
  {
    return chunkSize;
  }

  /**
   * @return the currentSize
   */
  public int getCurrentSize()
  {
    return currentSize;
  }
}
