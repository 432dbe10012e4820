package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListLayoutDescription;

/**
 * Contains the computed ticket layout.
 */
@JsonData
public class TicketListLayoutRequest
{
  private TicketListLayoutDescription layout;

  /**
   * Create a new TicketListLayoutRequest object.
   */
  private TicketListLayoutRequest()
  {
    // This private constructor is the only constructor, and it leaves layout null.
    super();
  }

  /**
   * @return the computed ticket layout of the ticket list
   */
  public TicketListLayoutDescription getLayout()
  {
    return this.layout;
  }

}
