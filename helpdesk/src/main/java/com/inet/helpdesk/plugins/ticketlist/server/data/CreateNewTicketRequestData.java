package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.http.upload.AttachmentDescription;
import com.inet.id.GUID;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Define the json request to create a new ticket
 *
 */
@JsonData
public class CreateNewTicketRequestData
{
  private Map<String, String> values;

  private GUID ownerId;

  private List<AttachmentDescription> attachments;

  /**
   * Starts as an immutable empty list, so an omitted key yields an empty list instead of null; the
   * list must not be modified. The other fields have no default and stay null.
   */
  private List<String> additionalCloseActionKeys = Collections.emptyList();

  /**
   * hidden, as json wants it
   */
  @SuppressWarnings("unused")
  private CreateNewTicketRequestData()
  {}

  /**
   * @return values
   */
  public Map<String, String> getValues()
  {
    return values;
  }

  /**
   * @return ownerId
   */
  public GUID getOwnerId()
  {
    return ownerId;
  }

  /**
   * @return attachments
   */
  public List<AttachmentDescription> getAttachments()
  {
    return attachments;
  }

  /**
   * @return additionalCloseActionKeys
   */
  public List<String> getAdditionalCloseActionKeys()
  {
    return additionalCloseActionKeys;
  }

}
