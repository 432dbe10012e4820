package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

/**
 * Request data for requesting the content of a step.
 */
@JsonData
public class TicketStepContentData
{

  /**
   * Primitive ints read as 0 when not filled in, so a missing id cannot be told apart from an id
   * of 0.
   */
  private int ticketId;

  private int stepId;

  private String language;

  /**
   * Contructor.
   */
  public TicketStepContentData()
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
   * Getter for the language.
   *
   * @return the language of the translation, or null if a translation is not requested
   */
  public String getLanguage()
  {
    return language;
  }
}
