package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

import java.util.Set;

/**
 * Define the json response for a checking whether all actions required are available
 *
 */
@JsonData
public class GetAvailableActionsForSelectedTicketsResponseData
{
  /**
   * The set is stored as given, not copied.
   */
  private Set<String> availableActions;

  /**
   * Must equal the counter of the request being answered; the client orders responses by it.
   */
  private int counter;

  /**
   * @param availableActions the set containing all action IDs that are available
   * @param counter the counter of the request
   */
  public GetAvailableActionsForSelectedTicketsResponseData( Set<String> availableActions, int counter )
  {
    this.availableActions = availableActions;
    this.counter = counter;
  }


}
