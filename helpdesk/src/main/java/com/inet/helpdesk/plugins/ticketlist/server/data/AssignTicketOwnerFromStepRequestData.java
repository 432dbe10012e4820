package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Define the json request to assign a ticket owner from a step
 *
 */
@JsonData
public class AssignTicketOwnerFromStepRequestData
{
  /**
   * Unset fields keep Java defaults: 0 for ticketId and null for existingUserId.
   */
  private int ticketId;
  private GUID existingUserId;

  /**
   * @return the ticketId
   */
  public int getTicketId()
  {
    return ticketId;
  }

  /**
   * @param ticketId the ticketId to set
   */
  public void setTicketId( int ticketId )
  {
    this.ticketId = ticketId;
  }

  /**
   * @return the existingUserId
   */
  public GUID getExistingUserId()
  {
    return existingUserId;
  }

  /**
   * @param existingUserId the existingUserId to set
   */
  public void setExistingUserId( GUID existingUserId )
  {
    this.existingUserId = existingUserId;
  }

}
