package com.inet.helpdesk.plugins.quickticket.client.ticketlist.data;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * This is what the ui sends when validating a quick ticket during transmission
 */
@JsonData
public class ValidateQuickTicketActionRequest
{
  private Integer ticketID;

  /**
   * Null when the ui omits it; the list may also be empty.
   */
  private List<Integer> actionIds;

  /**
   * @return the actionIds
   */
  public List<Integer> getActionIds()
  {
    return actionIds;
  }

  /**
   * @return the ticketID
   */
  public Integer getTicketID()
  {
    return ticketID;
  }

}
