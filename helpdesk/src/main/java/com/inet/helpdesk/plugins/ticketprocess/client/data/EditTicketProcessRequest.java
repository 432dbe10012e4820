/*
 * Client request to edit a ticket process, carrying the process GUID and a nullable Integer ticket
 * id.
 */
package com.inet.helpdesk.plugins.ticketprocess.client.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

@JsonData
public class EditTicketProcessRequest
{

  private GUID processId;

  private Integer ticketId;

  public GUID getProcessId()
  {
    return processId;
  }

  public Integer getTicketId()
  {
    return ticketId;
  }
}
