package com.inet.helpdesk.plugins.ticketprocess.client.data;

import com.inet.annotations.JsonData;

/**
 * Request to update the process information in the progress screen
 * 
 *
 */
@JsonData
public class ProcessProgressRequest
{

  /**
   * Set only by JSON deserialization. It stays 0 when the request omits it.
   */
  private int ticketId;

  /**
   * @return ticketId
   */
  public int getTicketId()
  {
    return ticketId;
  }
}
