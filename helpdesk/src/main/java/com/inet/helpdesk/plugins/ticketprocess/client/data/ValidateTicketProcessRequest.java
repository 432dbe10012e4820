package com.inet.helpdesk.plugins.ticketprocess.client.data;

import com.inet.annotations.JsonData;

/**
 * Request data to validate a draft ticket process.
 */
@JsonData
public class ValidateTicketProcessRequest {

  private ProcessDetailsDescription process;

  private Integer ticketId;

  /**
   * @return the draft process
   */
  public ProcessDetailsDescription getProcess() {
    return process;
  }

  /**
   * @return the optional id of the ticket, can be null
   */
  public Integer getTicketId() {
    return ticketId;
  }

}
