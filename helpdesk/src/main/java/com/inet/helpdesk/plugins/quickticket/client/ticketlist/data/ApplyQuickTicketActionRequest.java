package com.inet.helpdesk.plugins.quickticket.client.ticketlist.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.quickticket.client.config.data.QuickTicketActionDescription;
import com.inet.helpdesk.plugins.ticketlist.api.data.SavedAttachmentData;
import com.inet.http.upload.AttachmentDescription;
import com.inet.id.GUID;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This is what the ui sends when applying a quick ticket
 */
@JsonData
public class ApplyQuickTicketActionRequest
{
  /**
   * No setters; all fields are filled from the data the ui sends.
   */
  private GUID qtID;

  /**
   * Integer rather than int, so it is null when the ui omits it.
   */
  private Integer ticketID;

  private GUID ownerId;

  private Map<String, String> values;

  private List<QuickTicketActionDescription> actionValues;

  private List<AttachmentDescription> attachments;
  
  /**
   * Starts as null, unlike fieldAttachments, which starts as an empty list. Callers must handle
   * null for this list and for attachments.
   */
  private List<SavedAttachmentData> existingAttachments = null;

  /**
   * The empty default keeps getFieldAttachments non-null when the ui sends no field attachments.
   */
  private List<AttachmentDescription> fieldAttachments = new ArrayList<>();

  /**
   * @return the qtID
   */
  public GUID getQuickTicketID()
  {
    return qtID;
  }

  /**
   * A list of actions that the updated ticket consists of
   * 
   * @return the actionValues
   */
  public List<QuickTicketActionDescription> getActionValues()
  {
    return actionValues;
  }

  /**
   * The owner ID
   * 
   * @return the ownerId
   */
  public GUID getOwnerId()
  {
    return ownerId;
  }

  /**
   * @return the ticketID
   */
  public Integer getTicketID()
  {
    return ticketID;
  }

  /**
   * @return the values
   */
  public Map<String, String> getValues()
  {
    return values;
  }

  /**
   * @return the attachments
   */
  public List<AttachmentDescription> getAttachments()
  {
    return attachments;
  }

  /**
   * Get the list of existing attachments
   * 
   * @return existingAttachments
   */
  public List<SavedAttachmentData> getExistingAttachments()
  {
    return existingAttachments;
  }


  /**
  * Get the list of field attachments
  * 
  * @return fieldAttachments
  */
  public List<AttachmentDescription> getFieldAttachments()
  {
    return fieldAttachments;
  }

}
