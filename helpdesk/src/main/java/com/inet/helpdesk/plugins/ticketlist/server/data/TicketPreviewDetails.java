package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.ticketlist.api.data.StepDescription;
import com.inet.helpdesk.plugins.ticketlist.api.data.TicketValue;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListColumnDescription;

import java.util.List;
import java.util.Map;

/**
 * Data that contains all information about preview details on ticket 
 */
@JsonData
public class TicketPreviewDetails
{
  
  private List<TicketListColumnDescription> columns;
  
  /**
   * Keys are column ids, matching the entries of columns. A column with no entry has no value
   * here.
   */
  private Map<String, TicketValue> ticketDetails;
  
  private List<StepDescription> lastSteps;
  
  /**
   * @param columns - all required columns
   * @param ticketDetails - map exists between column id and it value
   * @param lastSteps - list of last steps to display as sender and date
   */
  public TicketPreviewDetails( List<TicketListColumnDescription> columns, Map<String, TicketValue> ticketDetails,
                               List<StepDescription> lastSteps )
  {
    // All three values are stored by reference, without copies or null checks.
    this.columns = columns;
    this.ticketDetails = ticketDetails;
    this.lastSteps = lastSteps;
  }
}
