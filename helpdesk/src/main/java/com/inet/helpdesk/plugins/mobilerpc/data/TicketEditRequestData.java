package com.inet.helpdesk.plugins.mobilerpc.data;

/**
 * The data to request infos for the editing process
 */
public class TicketEditRequestData extends AbstractRequestData
{

  /**
   * The id of the ticket.
   */
  private int ticketId = -1;
  /**
   * Defaults to 0 with the no-argument constructor, while ticketId defaults to -1.
   */
  private int lastTicketVersion;

  public TicketEditRequestData()
  {
  }

  /**
   * Create a new instance
   *
   * @param ticketId the ticket id
   * @param lastTicketVersion the ticket version
   */
  public TicketEditRequestData( int ticketId, int lastTicketVersion )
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
