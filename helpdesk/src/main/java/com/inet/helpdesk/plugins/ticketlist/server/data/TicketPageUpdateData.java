package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

/**
 * Data for the ticket page update request
 */
@JsonData
public class TicketPageUpdateData
{

  /**
   * This is a boxed Integer, so an absent ticket ID is null rather than 0.
   */
  private Integer ticketID;

  /**
   * @return ticket ID, related to request
   */
  public Integer getTicketID()
  {
    return ticketID;
  }

}
