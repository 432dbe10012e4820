package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.ticketlist.api.data.EditDuration;

/**
 * Define the json request to change the effort of a step
 *
 */
@JsonData
public class ChangeEffortRequest
{
  private int ticketId;

  private int stepId;

  /**
   * A step is identified by ticketId plus stepId; both are primitive ints, so absent values read
   * as 0.
   */
  private EditDuration duration;

  /**
   * @return ticketId
   */
  public int getTicketId()
  {
    return ticketId;
  }

  /**
   * @return stepId
   */
  public int getStepId()
  {
    return stepId;
  }

  /**
   * @return duration
   */
  public EditDuration getDuration()
  {
    return duration;
  }

}
