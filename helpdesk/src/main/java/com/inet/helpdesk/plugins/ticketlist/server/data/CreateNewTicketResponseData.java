package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

/**
 * Define the json response for creating a new ticket
 *
 */
@JsonData
public class CreateNewTicketResponseData
{
  private int ticketId;

  /**
   * Creation can succeed while reading the new ticket is denied, so the client needs this flag.
   */
  private boolean canRead;

  /**
   * Creates the response for creating a new ticket
   * 
   * @param ticketId the id of the new ticket
   * @param canRead if the new ticket is readable
   */
  public CreateNewTicketResponseData( int ticketId, boolean canRead )
  {
    this.ticketId = ticketId;
    this.canRead = canRead;
  }
}
