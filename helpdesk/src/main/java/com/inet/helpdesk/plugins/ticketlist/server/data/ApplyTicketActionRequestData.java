package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.remote.gui.angular.AttachmentDescription;

/**
 * Request body for applying action actionId to every ticket in ticketIds, with an optional comment
 * and attachments.
 */
@JsonData
public class ApplyTicketActionRequestData
{

  /**
   * Stays null, not an empty array, when the client sends no ids.
   */
  private int[] ticketIds;

  private String comment;

  private AttachmentDescription[] attachments;

  /**
   * Becomes 0 when missing from the JSON, because an int cannot be null.
   */
  private int actionId;

  /**
   * Defaults to false when missing from the JSON.
   */
  private boolean html;

  /**
   * @return {@link #ticketIds}
   */
  public int[] getTicketIds()
  {
    return ticketIds;
  }

  /**
   * @param ticketIds {@link #ticketIds}
   */
  public void setTicketIds(int[] ticketIds)
  {
    this.ticketIds = ticketIds;
  }

  /**
   * @return {@link #comment}
   */
  public String getComment()
  {
    return comment;
  }

  /**
   * @param comment {@link #comment}
   */
  public void setComment( String comment )
  {
    this.comment = comment;
  }

  /**
   * @return {@link #attachments}
   */
  public AttachmentDescription[] getAttachments()
  {
    return attachments;
  }

  /**
   * @param attachments {@link #attachments}
   */
  public void setAttachments( AttachmentDescription[] attachments )
  {
    this.attachments = attachments;
  }

  /**
   * @return {@link #actionId}
   */
  public int getActionId()
  {
    return actionId;
  }

  /**
   * @param actionId {@link #actionId}
   */
  public void setActionId( int actionId )
  {
    this.actionId = actionId;
  }

  /**
   * @return {@link #html}
   */
  public boolean isHtml()
  {
    return html;
  }

  /**
   * @param html {@link #html}
   */
  public void setHtml( boolean html )
  {
    this.html = html;
  }

}
