package com.inet.helpdesk.plugins.quickticket.client.shared.data;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * Defines the transferred data for a answer from the server with the available QuickTickets
 *
 */
@JsonData
public class AvailableQuickTicketsResponse
{
  private List<QuickTicketSelectEntry> quickTickets;

  /**
   * Constructor
   * <p>
   * Set the QuickTicketSelectEntries
   * 
   * @param quickTickets A sorted list with the selectable quickTickets
   */
  public AvailableQuickTicketsResponse( List<QuickTicketSelectEntry> quickTickets )
  {
    // The list is stored as given, not copied, so later changes made by the caller show up in the
    // response.
    this.quickTickets = quickTickets;
  }
}
