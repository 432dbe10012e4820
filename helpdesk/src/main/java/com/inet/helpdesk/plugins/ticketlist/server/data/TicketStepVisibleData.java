package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

/**
 * Request data for marking a step as visible.
 */
@JsonData
public class TicketStepVisibleData
{

  /**
   * Both ids are primitives and read as 0 when not filled in.
   */
  private int ticketId;

  private int stepId;

  /**
   * Contructor.
   */
  public TicketStepVisibleData()
  {
  }

  /**
   * Getter for the ticket id.
   *
   * @return the ticketId
   */
  public int getTicketId()
  {
    return ticketId;
  }

  /**
   * Getter for the step id.
   *
   * @return the stepId
   */
  public int getStepId()
  {
    return stepId;
  }

}
