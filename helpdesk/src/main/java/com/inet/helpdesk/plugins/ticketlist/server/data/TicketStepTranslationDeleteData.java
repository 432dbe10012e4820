package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

/**
 * Request data for deleting a translation of a step.
 */
@JsonData
public class TicketStepTranslationDeleteData
{

  /**
   * ticketId and stepId are primitives and read as 0 when not filled in. Only language can be
   * null.
   */
  private int ticketId;

  private int stepId;

  private String language;

  /**
   * Default Constructor.
   */
  public TicketStepTranslationDeleteData()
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
   * Getter for the language of delete translation.
   *
   * @return the language
   */
  public String getLanguage()
  {
    return language;
  }
}
