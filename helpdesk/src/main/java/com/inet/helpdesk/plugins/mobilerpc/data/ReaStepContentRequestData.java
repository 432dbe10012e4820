package com.inet.helpdesk.plugins.mobilerpc.data;

/**
 * The data of ReaStep content to load
 */
public class ReaStepContentRequestData extends AbstractRequestData
{

  /**
   * The id of the ticket.
   */
  private int ticketId = -1;
  private int reaStepId;

  /**
   * With this constructor, ticketId stays -1 and reaStepId stays 0.
   */
  private ReaStepContentRequestData()
  {
  }

  /**
   * Create a new instance
   *
   * @param ticketId the ticket id
   * @param reaStepId the ReaStep ID
   */
  public ReaStepContentRequestData( int ticketId, int reaStepId )
  {
    this.ticketId = ticketId;
    this.reaStepId = reaStepId;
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
   *
   * @return the ReaStepId for which content should be loaded
   */
  public int getReaStepId()
  {
    return reaStepId;
  }

}
