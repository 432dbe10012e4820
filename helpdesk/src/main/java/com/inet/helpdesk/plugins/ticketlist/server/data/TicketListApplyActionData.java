/*
 * JSON data object that holds only a list of ticket ids, which is null if never set.
 */
package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

import java.util.List;

@JsonData
public class TicketListApplyActionData
{

  private List<Integer> ticketIds;

  /**
   * @return the tickets
   */
  public List<Integer> getTicketIds()
  {
    return ticketIds;
  }

}
