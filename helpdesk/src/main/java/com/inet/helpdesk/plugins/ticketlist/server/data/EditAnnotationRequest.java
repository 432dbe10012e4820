package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

/**
 * Define the json request for edit annotation
 *
 */
@JsonData
public class EditAnnotationRequest
{
  private int ticketId;
  /**
   * ticketId is 0 and clientID null when not sent.
   */
  private String clientID;

  /**
   * Returns ticketId
   * 
   * @return id
   */
  public int getTicketId()
  {
    return ticketId;
  }

  /**
   * Returns clientID
   * 
   * @return id
   */
  public String getClientID()
  {
    return clientID;
  }
}
