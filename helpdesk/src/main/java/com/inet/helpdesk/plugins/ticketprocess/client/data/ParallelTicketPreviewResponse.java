package com.inet.helpdesk.plugins.ticketprocess.client.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.ticketlist.api.data.TicketValue;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListColumnDescription;

import java.util.List;
import java.util.Map;

/**
 * This class represents a response of a parallel ticket preview.
 */
@JsonData
public class ParallelTicketPreviewResponse
{
  /**
   * The column of the detail data.
   */
  private List<TicketListColumnDescription> columns;

  /**
   * The key is the field name and the value is the field value as a ticket value.
   */
  private Map<String, TicketValue> ticketDetails;

  /**
   * the step text
   */
  private String stepText;

  /**
   * Constructor
   *
   * @param columns       of the ticket-list
   * @param ticketDetails of the ticket-list columns and values
   * @param stepText      the step text
   */
  public ParallelTicketPreviewResponse( List<TicketListColumnDescription> columns, Map<String, TicketValue> ticketDetails, String stepText )
  {
    // Stored by reference, with no getters; the values reach the client only through
    // serialization.
    this.columns = columns;
    this.ticketDetails = ticketDetails;
    this.stepText = stepText;
  }
}
