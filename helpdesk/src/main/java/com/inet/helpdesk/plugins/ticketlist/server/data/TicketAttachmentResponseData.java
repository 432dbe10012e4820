/*
 * JSON response data holding a list of attachment descriptions from the attachments plugin's
 * shared model, not the angular GUI type used by other request classes here; the list is null
 * until set.
 */
package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;

import java.util.ArrayList;

@JsonData
public class TicketAttachmentResponseData
{

  private ArrayList<AttachmentDescription> attachments;

  /**
   * @param attachments {@link #attachments}
   */
  public void setAttachments( ArrayList<AttachmentDescription> attachments )
  {
    this.attachments = attachments;
  }

  /**
   * @return {@link #attachments}
   */
  public ArrayList<AttachmentDescription> getAttachments()
  {
    return attachments;
  }

}
