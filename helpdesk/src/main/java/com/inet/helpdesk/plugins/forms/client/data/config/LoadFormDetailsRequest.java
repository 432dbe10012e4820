/*
 * Carries a request to load one form's details, identified by the form id passed to
 * SingleFormPacket, along with a ticket-list flag, a client id and optional initial field values.
 */
package com.inet.helpdesk.plugins.forms.client.data.config;

import com.inet.annotations.JsonData;

import java.util.Map;

@JsonData
public class LoadFormDetailsRequest extends SingleFormPacket
{
  private boolean isInTicketList;

  private String clientId;
    
  private Map<String, String> initialFieldValues;
  
  public LoadFormDetailsRequest( String formId )
  {
    super(formId);
  }

  /**
   * Used by JSON deserialization; the form id starts as null and the fields are filled afterwards.
   */
  private LoadFormDetailsRequest()
  {
    super(null);
  }

  public boolean isInTicketList()
  {
    return isInTicketList;
  }

  public String getClientId()
  {
    return clientId;
  }
  
  public Map<String, String> getInitialFieldValues() 
  {
    return initialFieldValues;
  }
}
