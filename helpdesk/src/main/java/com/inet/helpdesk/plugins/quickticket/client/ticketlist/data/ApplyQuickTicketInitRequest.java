package com.inet.helpdesk.plugins.quickticket.client.ticketlist.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * This is what the ui sends when loading the data when applying a quick ticket
 */
@JsonData
public class ApplyQuickTicketInitRequest
{
  /**
   * No setters; filled only from the ui data.
   */
  private GUID qtID;

  /**
   * Integer, so it is null when the ui omits it.
   */
  private Integer ticketID;

  private String clientID;

  /**
   * @return the quick ticket id
   */
  public GUID getQuickTicketID()
  {
    return qtID;
  }

  /**
   * @return the ticketID
   */
  public Integer getTicketID()
  {
    return ticketID;
  }

  /**
   * @return the client id
   */
  public String getClientID()
  {
    return clientID;
  }

}
