/*
 * Holds an asset save: string id and parent id, field values as a string map, and lists of
 * uploaded, copied and deleted attachments.
 */
package com.inet.helpdesk.plugins.inventory.client.data;

import com.inet.annotations.JsonData;
import com.inet.http.upload.AttachmentDescription;

import java.util.List;
import java.util.Map;

@JsonData
public class SaveAssetRequest {

  private String id;

  private String parentId;

  private Map<String, String> values;

  private List<AttachmentDescription> attachments;

  /**
   * InventoryAttachment equality compares only file length, name and mime type, not asset id or
   * modification time. Entries for different assets can therefore match in list lookups.
   */
  private List<InventoryAttachment> copiedAttachments;

  private List<InventoryAttachment> deletedAttachments;


  private SaveAssetRequest() {
  }

  public String getId() {
    return id;
  }

  public String getParentId() {
    return parentId;
  }

  public Map<String, String> getValues() {
    return values;
  }


  public List<AttachmentDescription> getAttachments() {
    return attachments;
  }

  public List<InventoryAttachment> getCopiedAttachments() {
    return copiedAttachments;
  }

  public List<InventoryAttachment> getDeletedAttachments() {
    return deletedAttachments;
  }

}
