package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * Define the json request for free write lock
 *
 */
@JsonData
public class FreeWriteLockData
{
  private String clientID;
  private List<Integer> ticketIds;
  /**
   * All three come from JSON; ticketIds is null and leaveAll false when omitted.
   */
  private boolean leaveAll;

  /**
   * Returns clientID
   * 
   * @return id
   */
  public String getClientID()
  {
    return clientID;
  }

  /**
   * Returns ticketIds the list of tickets to unlock
   * 
   * @return list
   */
  public List<Integer> getTicketIds()
  {
    return ticketIds;
  }

  /**
   * Returns if all locks by this client should be removed
   * 
   * @return boolean
   */
  public boolean isLeaveAll()
  {
    return leaveAll;
  }
}
