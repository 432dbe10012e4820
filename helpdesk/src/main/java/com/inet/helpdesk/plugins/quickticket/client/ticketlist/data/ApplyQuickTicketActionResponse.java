package com.inet.helpdesk.plugins.quickticket.client.ticketlist.data;

import com.inet.annotations.JsonData;

/**
 * Response with the ticket ID
 */
@JsonData
public class ApplyQuickTicketActionResponse
{

  /**
   * The ticket ID is the only content of the response; it may be null.
   */
  private Integer ticketID;

  /**
   * @param ticketID the ticket ID
   */
  public ApplyQuickTicketActionResponse( Integer ticketID )
  {
    super();
    this.ticketID = ticketID;
  }

}
