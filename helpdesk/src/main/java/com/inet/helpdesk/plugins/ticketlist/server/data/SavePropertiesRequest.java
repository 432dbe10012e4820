package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

import java.util.List;
import java.util.Map;

/**
 * The request to save the properties of a list of tickets
 */
@JsonData
public class SavePropertiesRequest
{

  private String clientID;
  
  private List<Integer> ticketIds;

  /**
   * Keys and values are both plain strings; no conversion or check is done here.
   */
  private Map<String, String> values;

  /**
   * Defaults to false when not sent.
   */
  private boolean leaveTicketAfterSuccess;

  /**
   * Create a new Instance
   */
  private SavePropertiesRequest()
  {
  }

  /**
   * Get all ticket IDs
   * @return the IDs
   */
  public List<Integer> getTicketIds()
  {
    // May be null; no empty default is supplied.
    return ticketIds;
  }

  /**
   * Get the new values for the properties in a Map<Key, Value> format
   * @return the Map of all changes
   */
  public Map<String, String> getValues()
  {
    return values;
  }

  /**
   * True if the ticket can be left after all data have been written
   * @return whether the ticket should be left after success
   */
  public boolean isLeaveTicketAfterSuccess()
  {
    return leaveTicketAfterSuccess;
  }

  /**
   * Get the transfer ID
   * @return the id used for communication. To reference the request for response
   */
  public String getClientID()
  {
    return clientID;
  }
  
}
