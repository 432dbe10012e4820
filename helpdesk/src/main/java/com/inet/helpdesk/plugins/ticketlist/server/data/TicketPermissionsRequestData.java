package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.shared.model.general.ContextType;

/**
 * A class that gets send as a requestBody for the tickets permissions request
 */
@JsonData
public class TicketPermissionsRequestData
{

  /**
   * One request covers several tickets, all checked in the same contextType.
   */
  private int[] ticketIDs;

  private ContextType contextType;

  /**
   * JSON parser constructor
   */
  public TicketPermissionsRequestData()
  {
    // required for parser
  }

  /**
   * Constructor of the class to contain information about Ticket ids that get requested
   * 
   * @param ticketIDs The id of the ticket to request the permissions and context of
   * @param contextType the context the ticket should displayed in
   */
  public TicketPermissionsRequestData( int[] ticketIDs, ContextType contextType )
  {
    // The array is stored as given, not copied. Later changes by the caller change this request.
    this.ticketIDs = ticketIDs;
    this.contextType = contextType;
  }

  /**
   * Returns The id of the ticket to request the permissions and context of
   * 
   * @return The id of the ticket to request the permissions and context of
   */
  public int[] getTicketIDs()
  {
    return this.ticketIDs;
  }

  /**
   * Returns the context the ticket should displayed in
   * 
   * @return the context the ticket should displayed in
   */
  public ContextType getContextType()
  {
    return contextType;
  }
}
