package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

/**
 * The request of the search over this page.
 */
@JsonData
public class SearchTicketRequestData
{

  private int ticketId;

  private String term;

  /**
   * @return the ticketId
   */
  public int getTicketID()
  {
    // The getter name spells "ID", while the field is named ticketId.
    return ticketId;
  }

  /**
   * @return the term
   */
  public String getTerm()
  {
    return term;
  }

}
