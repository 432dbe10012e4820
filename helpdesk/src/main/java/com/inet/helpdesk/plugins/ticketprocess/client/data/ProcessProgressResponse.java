package com.inet.helpdesk.plugins.ticketprocess.client.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcessProgress;

/**
 * Information about a process progress
 * 
 *
 */
@JsonData
public class ProcessProgressResponse
{

  /**
   * There is no getter. The progress reaches the client only through JSON serialization of this
   * field.
   */
  private TicketProcessProgress progress;

  /**
   * Create a new {@link ProcessProgressResponse}.
   * 
   * @param progress the progress of the process that is to be shown.
   */
  public ProcessProgressResponse( TicketProcessProgress progress )
  {
    this.progress = progress;
  }

}
