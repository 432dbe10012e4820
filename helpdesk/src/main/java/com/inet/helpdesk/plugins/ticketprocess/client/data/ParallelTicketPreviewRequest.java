/*
 * Request for a preview of one parallel ticket, identified by its GUID, for the main ticket with
 * the given int id.
 */
package com.inet.helpdesk.plugins.ticketprocess.client.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * This class represents a parallel ticket preview request.
 */
@JsonData
public class ParallelTicketPreviewRequest
{

  private int mainTicketId;

  private GUID parallelTicketId;

  public int getMainTicketId()
  {
    return mainTicketId;
  }

  public GUID getParallelTicketId()
  {
    return parallelTicketId;
  }
}
