package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

/**
 * Request data for a translation of a step.
 */
@JsonData
public class TicketStepTranslationData
{

  /**
   * ticketId and stepId are primitives and read as 0 when not filled in. Only providerId can be
   * null.
   */
  private int ticketId;

  private int stepId;

  private String providerId;

  /**
   * Default Constructor.
   */
  public TicketStepTranslationData()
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

  /**
   * Getter for the providerId if set.
   *
   * @return the providerId
   */
  public String getProviderId()
  {
    return providerId;
  }
}
