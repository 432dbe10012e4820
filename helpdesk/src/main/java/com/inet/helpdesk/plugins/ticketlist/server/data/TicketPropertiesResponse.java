package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.ticketlist.api.data.TicketValue;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListColumnDescription;

import java.util.List;
import java.util.Map;

/**
 * Response class that contains the ticket details in a List together with the column descriptions
 */
@JsonData
public class TicketPropertiesResponse
{

  /**
   * There is one map per ticket, each keyed by column key. columns describes those keys once for
   * all tickets.
   */
  private List<Map<String, TicketValue>> ticketDetails;

  private List<TicketListColumnDescription> columns;

  /**
   * Constructor
   * 
   * @param ticketDetails List of Map from Column key to {@link TicketValue}
   * @param columns List of {@link TicketListColumnDescription} describing a column
   */
  public TicketPropertiesResponse( List<Map<String, TicketValue>> ticketDetails,
                                   List<TicketListColumnDescription> columns )
  {
    // Both values are stored by reference, without copies or null checks.
    this.ticketDetails = ticketDetails;
    this.columns = columns;
  }

}
