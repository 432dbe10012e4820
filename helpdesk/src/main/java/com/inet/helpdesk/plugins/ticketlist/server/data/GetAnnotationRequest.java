package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

/**
 * Define the json request for get annotation
 *
 */
@JsonData
public class GetAnnotationRequest
{
  /**
   * Reads as 0 when the request omits the ticket id.
   */
  private int ticketId;

  /**
   * Returns ticketId
   * 
   * @return id
   */
  public int getTicketId()
  {
    return ticketId;
  }

}
