package com.inet.helpdesk.plugins.quickticket.client.shared.data;

import com.inet.annotations.JsonData;

/**
 * Defines the transferred data for a request for the available QuickTickets
 *
 */
@JsonData
public class AvailableQuickTicketsRequest
{
  /**
   * There is no setter, so the value arrives only through the JSON-mapped field.
   */
  private String searchfilter;

  /**
   * Get the search filter
   * 
   * @return The search filter string saved in the filter
   */
  public String getSearchfilter()
  {
    return searchfilter;
  }

}
