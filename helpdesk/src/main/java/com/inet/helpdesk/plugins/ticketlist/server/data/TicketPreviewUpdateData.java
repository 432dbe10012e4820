package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

/**
 * Data for the details of ticket preview request
 */
@JsonData
public class TicketPreviewUpdateData
{

  /**
   * This is a boxed Integer, so an absent ticket ID is null rather than 0.
   */
  private Integer ticketID;

  /**
   * @return ticket ID, related to request preview
   */
  public Integer getTicketID()
  {
    return ticketID;
  }

}
