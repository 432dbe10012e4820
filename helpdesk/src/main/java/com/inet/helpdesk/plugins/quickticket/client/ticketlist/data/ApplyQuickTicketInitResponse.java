package com.inet.helpdesk.plugins.quickticket.client.ticketlist.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.ticketlist.api.data.TicketUser;
import com.inet.id.GUID;

/**
 * Response with all data required to display the quickticket dialog
 */
@JsonData
public class ApplyQuickTicketInitResponse
{
  /**
   * Written only by the constructor. The owner and ticketOwnerID are passed separately and are not
   * checked against each other.
   */
  private String quickTicketName;

  private TicketUser owner;

  private GUID ticketOwnerID;

  /**
   * @param quickTicketName
   * @param owner
   * @param ticketOwnerID
   */
  public ApplyQuickTicketInitResponse( String quickTicketName, TicketUser owner, GUID ticketOwnerID )
  {
    super();
    this.quickTicketName = quickTicketName;
    this.owner = owner;
    this.ticketOwnerID = ticketOwnerID;
  }

}
