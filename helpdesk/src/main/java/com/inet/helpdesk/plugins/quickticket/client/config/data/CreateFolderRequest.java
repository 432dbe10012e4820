/*
 * Carries the parent folder id and label that CreateFolder forwards to create a quick ticket
 * folder.
 */
package com.inet.helpdesk.plugins.quickticket.client.config.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

@JsonData
public class CreateFolderRequest {

  private GUID parentId;

  private String label;

  public GUID getParentId() {
    return parentId;
  }

  public String getLabel() {
    return label;
  }

}
