/*
 * JSON request data with a ticket id, a context type and a flag for embedded attachments. There
 * are no setters or constructor, so outside deserialization the fields keep their defaults of 0,
 * null and false.
 */
package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.shared.model.general.ContextType;

@JsonData
public class TicketAttachmentRequestData
{
  private int ticketId;

  private ContextType contextType;

  private boolean showEmbedded;

  /**
   * @return {@link #ticketId}
   */
  public int getTicketId()
  {
    return ticketId;
  }

  /**
   * @return {@link #contextType}
   */
  public ContextType getContextType()
  {
    return contextType;
  }

  /**
   * @return {@link #showEmbedded}
   */
  public boolean isShowEmbedded()
  {
    return showEmbedded;
  }

}
