package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.helpdesk.shared.rpc.LargeContent;

import java.util.Date;

/**
 * The data for an edit action.
 */
public class TicketEditActionRequestData extends AbstractRequestData
{

  /**
   * The id of the ticket.
   */
  private int ticketId = -1;
  private int actionId;
  private int effortInMinutes;
  /**
   * Date is mutable and is stored and returned by reference, so changes made through the caller's
   * copy or the getter's result show in this object.
   */
  private Date dueDate;
  private String description;
  /**
   * Not part of the constructor; stays null until setAttachments is called.
   */
  private LargeContent[] attachments;
  private boolean htmlContent;

  /**
   * Leaves ticketId at -1, actionId and effort at 0, the date and description null, and
   * htmlContent false.
   */
  public TicketEditActionRequestData()
  {
  }

  /**
   * Create a new instance
   *
   * @param ticketId the ticket id
   * @param actionId the id of the action to execute
   * @param effortInMinutes effort spent
   * @param dueDate due date to set
   * @param description value to add with action
   * @param htmlContent true if the description is formatted in html
   */
  public TicketEditActionRequestData( int ticketId, int actionId, int effortInMinutes, Date dueDate,
                                      String description, boolean htmlContent )
  {
    this.ticketId = ticketId;
    this.actionId = actionId;
    this.effortInMinutes = effortInMinutes;
    this.dueDate = dueDate;
    this.description = description;
    this.htmlContent = htmlContent;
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
   *
   * @return the action id
   */
  public int getActionId()
  {
    return actionId;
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
   * @return the dueDate
   */
  public Date getDueDate()
  {
    return dueDate;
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
}
