package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.ticketlist.api.data.ActionDescription;
import com.inet.helpdesk.plugins.ticketlist.api.data.SavedAttachmentData;
import com.inet.helpdesk.plugins.ticketlist.api.data.UserIdentifier;

import java.util.List;

/**
 * Response with additional information for Preview panel text update  
 */
@JsonData
public class TicketPreviewTextResponse
{
  
  private String previewText;
  
  private UserIdentifier userIdentifier;
  
  private ActionDescription action;
  
  /**
   * endDate is a primitive long, so it can never be null and every response carries some value.
   */
  private long endDate;
  
  private List<SavedAttachmentData> attachments;
  
  private String description;

  /**
   * Constuctor
   * @param userIdentifier - user identifer for whom user information will be displayed on avatar
   * @param action - action of current step for which status is displayed
   * @param endDate - end date for the reading marker
   * @param previewText - text content to display in Preview
   * @param description - description for tooltip
   * @param attachments - list of attachments
   */
  public TicketPreviewTextResponse( UserIdentifier userIdentifier, ActionDescription action,
                                    long endDate, String previewText, String description,  
                                    List<SavedAttachmentData> attachments )
  {
    // The parameter order differs from the field order. previewText comes after endDate and before
    // description, and both are Strings, so swapping them still compiles.
    this.userIdentifier = userIdentifier;
    this.action = action;
    this.endDate = endDate;
    this.previewText = previewText;
    this.description = description;
    this.attachments = attachments;
  }
  
  
}
