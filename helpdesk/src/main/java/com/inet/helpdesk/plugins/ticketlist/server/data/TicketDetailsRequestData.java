package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.shared.model.general.ContextType;

/**
 * Only the JSON parser fills these fields. ticketId is 0 and contextType null when omitted.
 */
@JsonData
public class TicketDetailsRequestData
{

  private int ticketId;

  private ContextType contextType;

  /**
   * -1 is kept when the JSON has no version, unlike ticketId, which falls back to 0.
   */
  private int version = -1;

  private boolean firstRequest = false;

  /**
   * @return {@link #ticketId}
   */
  public int getTicketId()
  {
    return ticketId;
  }

  /**
   * Returns the version of ticket which is shown to the client
   * 
   * @return the version of ticket which is shown to the client
   */
  public int getVersion()
  {
    return version;
  }

  /**
   * True if the ticket details for the tickets were requested the first time in this context
   * 
   * @return the firstRequest
   */
  public boolean isFirstRequest()
  {
    return firstRequest;
  }

  /**
   * @return the {@link ContextType}
   */
  public ContextType getContextType()
  {
    return contextType;
  }

}
