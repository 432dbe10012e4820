/*
 * Client request naming the ticket process to delete by its GUID.
 */
package com.inet.helpdesk.plugins.ticketprocess.client.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

@JsonData
public class DeleteTicketProcessRequest
{

  private GUID processId;

  public GUID getProcessId()
  {
    return processId;
  }
}
