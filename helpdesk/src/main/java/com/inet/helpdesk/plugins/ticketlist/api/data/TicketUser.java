package com.inet.helpdesk.plugins.ticketlist.api.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Special user object only with data needed for display in the ticket list or ticket preview.
 */
@JsonData
public class TicketUser
{
  /**
   * The user id.
   */
  private GUID id;

  /**
   * The name to display.
   */
  private String displayName;

  /**
   * The first line to display.
   */
  private String firstLine;

  /**
   * The second line to display.
   */
  private String secondLine;

  @SuppressWarnings("unused")
  private TicketUser()
  {
    // needed for json output
  }

  public TicketUser( GUID id, String displayName, String firstLine, String secondLine )
  {
    this.id = id;
    this.displayName = displayName;
    this.firstLine = firstLine;
    this.secondLine = secondLine;
  }
}
