package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

import java.util.List;

@JsonData
public class DataResponseData
{

  private List<DataEntry> entries;

  private int totalCount;

  /**
   * Set the list of DataEntries
   * 
   * @param resources the DataEntries to add to this data response object
   * @param totalCount the total number of resources that match the request
   */
  public void setResourceList( List<DataEntry> resources, int totalCount )
  {
    // Both values are set together so the count matches the same query. totalCount may be larger
    // than entries.size() when only one chunk is sent.
    this.entries = resources;
    this.totalCount = totalCount;
  }

  /**
   * Get the List of DataEntry's
   * 
   * @return the List of resource entries
   */
  public List<DataEntry> getResourceList()
  {
    return entries;
  }

  /**
   * get the total count of resources (may be more than {@link #getResourceList()}.size())
   * 
   * @return the total count of resources that match the request
   */
  public int getTotalCount()
  {
    return totalCount;
  }

}
