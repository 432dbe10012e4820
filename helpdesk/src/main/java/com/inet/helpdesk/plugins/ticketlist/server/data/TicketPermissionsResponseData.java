package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.model.ticket.TicketPermissionsInfo;

import java.util.HashMap;

/**
 * A helper class to get the API response
 */
@JsonData
public class TicketPermissionsResponseData
{

  /**
   * Stays null, not an empty map, until the setter runs. The map is stored as given.
   */
  private HashMap<Integer, TicketPermissionsInfo> ticketPermissionsInfos;

  /**
   * @return {@link #ticketPermissionsInfos}
   */
  public HashMap<Integer, TicketPermissionsInfo> getTicketPermissionsInfos()
  {
    return ticketPermissionsInfos;
  }

  /**
   * Set the ticketPermissionsInfos
   * 
   * @param ticketPermissionsInfos the TicketPermissionsInfo to set
   */
  public void setTicketPermissionsInfos( HashMap<Integer, TicketPermissionsInfo> ticketPermissionsInfos )
  {
    this.ticketPermissionsInfos = ticketPermissionsInfos;
  }
}
