package com.inet.helpdesk.plugins.mobilerpc.data;

/**
 * The data for the TicketLogin.
 */
public class TicketLoginRequestData extends AbstractRequestData
{

  /**
   * The id of the ticket.
   */
  private int ticketId = -1;

  /**
   * Leaves ticketId at -1.
   */
  public TicketLoginRequestData()
  {
  }

  /**
   * Create a new instance
   *
   * @param ticketId the ticket id
   */
  public TicketLoginRequestData( int ticketId )
  {
    this.ticketId = ticketId;
  }

  /**
   *
   * @return the ticket-id
   */
  public int getTicketId()
  {
    return ticketId;
  }
}
