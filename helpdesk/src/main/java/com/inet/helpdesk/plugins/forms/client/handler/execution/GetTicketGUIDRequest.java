/*
 * JSON request for GetTicketGUID holding the numeric ID of the ticket to look up.
 */
package com.inet.helpdesk.plugins.forms.client.handler.execution;

import com.inet.annotations.JsonData;

@JsonData
public class GetTicketGUIDRequest
{
  private Integer ticketID;

  private GetTicketGUIDRequest()
  {
    // for json
  }

  public Integer getTicketId()
  {
    return ticketID;
  }
}
