package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * Define the json request to get the available actions for the selected tickets
 *
 */
@JsonData
public class GetAvailableActionsForSelectedTicketsRequestData
{
  /**
   * Boxed, so it may be null.
   */
  private Integer masterticketid;

  private List<Integer> slaveticketids;

  /**
   * Echoed back in the response so the client can match each response to its request.
   */
  private int counter;


  /**
   * @return masterticketid
   */
  public Integer getMasterticketid()
  {
    return masterticketid;
  }

  /**
   * @return slaveticketids
   */
  public List<Integer> getSlaveticketids()
  {
    return slaveticketids;
  }

  /**
   * @return counter to order the requests
   */
  public int getCounter()
  {
    return counter;
  }

}
