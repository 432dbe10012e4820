package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.ticketlist.api.data.TicketValue;

import java.util.Map;

/**
 * There is no equals or hashCode override, so sets of entries compare them by identity.
 */
@JsonData
public class TicketListEntry
{
  private int id;

  private boolean unread;

  private Map<String, TicketValue> values;

  /**
   * Create a new TicketListEntry object.
   * 
   * @param id the id of the ticket
   * @param unread true, if the ticket is unread
   * @param values the map of field as key and value as map value
   */
  public TicketListEntry( int id, boolean unread, Map<String, TicketValue> values )
  {
    this.id = id;
    this.unread = unread;
    // The value map is stored by reference, keyed by field.
    this.values = values;
  }

}
