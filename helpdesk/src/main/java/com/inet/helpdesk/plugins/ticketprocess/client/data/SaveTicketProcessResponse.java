package com.inet.helpdesk.plugins.ticketprocess.client.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import javax.annotation.Nullable;

/**
 * Response after saving a process.
 * 
 * 
 */
@JsonData
public class SaveTicketProcessResponse
{

  /**
   * May be null, in which case no notice is shown.
   */
  private String hint;

  private GUID processId;

  /**
   * Create a new {@link SaveTicketProcessResponse}.
   * 
   * @param processId id of the saved process.
   * @param hint a hint text that will be displayed as a notice (green notice), may also be null.
   */
  public SaveTicketProcessResponse( GUID processId, @Nullable String hint )
  {
    this.processId = processId;
    this.hint = hint;
  }
}
