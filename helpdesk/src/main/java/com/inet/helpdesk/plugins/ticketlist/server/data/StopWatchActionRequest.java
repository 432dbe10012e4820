package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

/**
 * Data object for the action to start or stop the stopwatch
 */
@JsonData
public class StopWatchActionRequest
{
  private int ticketId;

  private String action;

  /**
   * @return the ticketId
   */
  public int getTicketId()
  {
    return ticketId;
  }

  /**
   * @return the action
   */
  public String getAction()
  {
    // Free text with no validation here; null if not sent.
    return action;
  }
}
