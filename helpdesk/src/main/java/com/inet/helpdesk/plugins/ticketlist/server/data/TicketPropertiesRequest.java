package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * Class that contains a list of ids for which the appropriate values are requested
 */
@JsonData
public class TicketPropertiesRequest
{

  /**
   * This is a List, so duplicate ticket IDs are not removed here.
   */
  private List<Integer> ticketIds;

  private TicketPropertiesRequest()
  {
  }

  /**
   * @return the ticketIds
   */
  public List<Integer> getTicketIds()
  {
    return ticketIds;
  }

}
