/*
 * Request for progress overview data, naming a ticket id and a key.
 */
package com.inet.helpdesk.plugins.ticketprocess.client.data;

import com.inet.annotations.JsonData;

@JsonData
public class OverviewProgressRequest
{

  private int ticketId;

  private String key;

  /**
   * Private constructor, so no other class can create instances with new.
   */
  private OverviewProgressRequest()
  {

  }

  public int getTicketId()
  {
    return ticketId;
  }

  public String getKey()
  {
    return key;
  }
}
