/*
 * Holds the folder id and new label that RenameFolder uses to relabel a quick ticket folder.
 */
package com.inet.helpdesk.plugins.quickticket.client.config.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

@JsonData
public class RenameFolderRequest {

  private GUID id;

  private String label;

  public GUID getId() {
    return id;
  }

  public String getLabel() {
    return label;
  }

}
