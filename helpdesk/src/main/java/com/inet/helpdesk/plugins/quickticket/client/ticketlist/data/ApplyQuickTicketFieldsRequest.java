package com.inet.helpdesk.plugins.quickticket.client.ticketlist.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * This is what the ui sends when loading the data when applying a quick ticket
 */
@JsonData
public class ApplyQuickTicketFieldsRequest
{
  /**
   * No setters; values come only from the ui data.
   */
  private GUID qtID;

  private GUID ownerID;

  /**
   * Integer, so it is null when the ui does not send a ticket.
   */
  private Integer ticketID;

  private String clientID;

  /**
   * @return the qtID
   */
  public GUID getQuickTicketID()
  {
    return qtID;
  }

  /**
   * @return the ownerID
   */
  public GUID getOwnerID()
  {
    return ownerID;
  }

  /**
   * @return the ticketID
   */
  public Integer getTicketID()
  {
    return ticketID;
  }

  /**
   * @return the clientId
   */
  public String getClientID()
  {
    return clientID;
  }

}
