package com.inet.helpdesk.plugins.mobilerpc.data;

/**
 * The data of the ticket to load
 */
public class TicketDetailsRequestData extends AbstractRequestData
{

  /**
   * The id of the ticket.
   */
  private int ticketId = -1;
  /**
   * The version the client already has. It is 0 with the no-argument constructor, while ticketId
   * is -1.
   */
  private int lastTicketVersion;

  public TicketDetailsRequestData()
  {
  }

  /**
   * Create a new instance
   *
   * @param ticketId the ticket id
   * @param lastTicketVersion the ticket version the client already knows
   */
  public TicketDetailsRequestData( int ticketId, int lastTicketVersion )
  {
    this.ticketId = ticketId;
    this.lastTicketVersion = lastTicketVersion;
  }

  /**
   *
   * @return the ticket-id
   */
  public int getTicketId()
  {
    return ticketId;
  }

  /**
   * The version of the last requested ticket which the client already knows.
   *
   * @return The last version number of the ticket
   */
  public int getLastTicketVersion()
  {
    return lastTicketVersion;
  }
}
