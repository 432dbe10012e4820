/*
 * JSON reply from GetTicketGUID whose only value is the ticket's GUID in string form.
 */
package com.inet.helpdesk.plugins.forms.client.handler.execution;

import com.inet.annotations.JsonData;

@JsonData
public class GetTicketGUIDResponse
{
  private String result;

  private GetTicketGUIDResponse()
  {
    // for json
  }
  
  /**
   * Used by GetTicketGUID with the GUID already converted to text.
   */
  public GetTicketGUIDResponse( String result )
  {
    this.result = result;
  }

  public String getResult()
  {
    return result;
  }
}
