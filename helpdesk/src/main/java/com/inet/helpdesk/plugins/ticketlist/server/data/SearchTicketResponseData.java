package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines data sending to Client
 *
 */
@JsonData
public class SearchTicketResponseData
{
  /**
   * The constructor always replaces both initial values, so results becomes null when null is
   * passed.
   */
  private List<TicketSearchResult> results = new ArrayList<>();

  private String searchTerm = null;

  /**
   * @param searchTerm the term of the search.
   * @param results all the results that will be added to the search list.
   */
  public SearchTicketResponseData( String searchTerm, List<TicketSearchResult> results )
  {
    this.searchTerm = searchTerm;
    this.results = results;
  }
}
