package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

/**
 * Define the json response for executing an action
 *
 */
@JsonData
public class ExecuteActionResponse
{
  private boolean canReadTicket;

  private int newStatusId;

  /**
   * Each constructor fills only its own fields: a status response leaves newTicketId null, and a
   * new-ticket response leaves canReadTicket false and newStatusId 0.
   */
  private Integer newTicketId;

  /**
   * Creates a new ExecuteActionResponse informing the client of a new status
   * @param canReadTicket a flag, if the ticket can still be read
   * @param newStatusId the new status
   */
  public ExecuteActionResponse( boolean canReadTicket, int newStatusId )
  {

    this.canReadTicket = canReadTicket;
    this.newStatusId = newStatusId;
  }

  /**
   * Creates a new ExecuteActionResponse informing the client of a new ticket created by the action
   * @param ticketId the id of the new ticket
   */
  public ExecuteActionResponse( Integer ticketId )
  {
    this.newTicketId = ticketId;

  }
}
