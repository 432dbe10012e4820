package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.remote.gui.shared.model.SuggestedEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The response to the search for linkable tickets.
 */
@JsonData
public class SearchLinkableTicketsResponse
{
  /**
   * The constructor replaces this empty list with its argument, so suggestions is null if null is
   * passed.
   */
  private ArrayList<SuggestedEntry> suggestions = new ArrayList<>();

  private List<SearchLinkableTicketsRequest.LinkableTicket> linkableTickets;

  /**
   * Create a new response instance.
   * 
   * @param linkableTickets the available tickets to link
   * @param suggestions the suggestions
   */
  public SearchLinkableTicketsResponse( List<SearchLinkableTicketsRequest.LinkableTicket> linkableTickets,
                                        ArrayList<SuggestedEntry> suggestions )
  {
    // Both lists are stored by reference.
    this.linkableTickets = linkableTickets;
    this.suggestions = suggestions;
  }

}
