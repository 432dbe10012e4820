package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.helpdesk.shared.rpc.LargeContent;

/**
 * The data for an answering action.
 */
public class TicketAnswerActionRequestData extends AbstractRequestData
{

  /**
   * The id of the ticket.
   */
  private int ticketId = -1;
  /**
   * The receivers and sender are kept as the given strings. Nothing here parses or checks them.
   */
  private String receiversTo;
  private String receiversCC;
  private String sender;
  private String subject;
  private String description;
  /**
   * No range check is made here, so zero or negative efforts are passed on unchanged.
   */
  private int effortInMinutes;
  /**
   * Not part of the constructor; stays null until setAttachments is called.
   */
  private LargeContent[] attachments;
  private boolean htmlContent;
  /**
   * Neither the constructor nor any setter assigns this, so it stays 0 unless it is filled in some
   * other way.
   */
  private int additionalActionId;

  /**
   * Leaves ticketId at -1, every string null, effort and additional action 0, and htmlContent
   * false.
   */
  public TicketAnswerActionRequestData()
  {
  }

  /**
   * Create a new instance
   *
   * @param ticketId the ticket id
   * @param receiversTo the receiver in mail syntax
   * @param receiversCC the receiver in mail syntax
   * @param sender the sender in mail syntax
   * @param subject of the reply
   * @param description text of the reply/action
   * @param htmlContent true if the content is formatted in html
   * @param effortInMinutes the used effort
   */
  public TicketAnswerActionRequestData( final int ticketId, final String receiversTo, final String receiversCC,
                                        final String sender, final String subject, final String description,
                                        final boolean htmlContent, final int effortInMinutes )
  {
    this.ticketId = ticketId;
    this.receiversTo = receiversTo;
    this.receiversCC = receiversCC;
    this.sender = sender;
    this.subject = subject;
    this.description = description;
    this.htmlContent = htmlContent;
    this.effortInMinutes = effortInMinutes;
  }

  /**
   *
   * @return the ticket-id
   */
  public int getTicketId()
  {
    return ticketId;
  }

  /**
   * @return the description
   */
  public String getDescription()
  {
    return description;
  }

  /**
   * @return the effort
   */
  public int getEffortInMinutes()
  {
    return effortInMinutes;
  }

  /**
   * @return the receiversCC
   */
  public String getReceiversCC()
  {
    return receiversCC;
  }

  /**
   * @return the receiversTo
   */
  public String getReceiversTo()
  {
    return receiversTo;
  }

  /**
   * @return the sender
   */
  public String getSender()
  {
    return sender;
  }

  /**
   * @return the subject
   */
  public String getSubject()
  {
    return subject;
  }

  /**
   * @return the attachments
   */
  public LargeContent[] getAttachments()
  {
    return attachments;
  }

  /**
   * Set the attachments for this action
   *
   * @param attachments the attachments
   */
  public void setAttachments( LargeContent[] attachments )
  {
    this.attachments = attachments;
  }

  /**
   * @return the htmlContent
   */
  public boolean isHtmlContent()
  {
    return htmlContent;
  }

  /**
   * Get the further action id to execute after answering
   *
   * @return ID of the action
   */
  public int getAdditionalActionId()
  {
    return additionalActionId;
  }
}
