package com.inet.helpdesk.plugins.eurooffice.server.data;

import com.inet.annotations.JsonData;

/**
 * Request payload for creating a new editor session.
 */
@JsonData
public class OpenDocumentRequest
{

  private String sourceType;

  private String resourceId;

  private String secondaryId;

  private String fileName;

  /**
   * This can only narrow access: true makes an editable source read-only, and false never grants
   * editing that the source itself does not allow.
   */
  private boolean readOnly;

  /**
   * @return the registered document source type
   */
  public String getSourceType()
  {
    return sourceType;
  }

  /**
   * @return the primary source resource id
   */
  public String getResourceId()
  {
    return resourceId;
  }

  /**
   * @return the secondary source resource id
   */
  public String getSecondaryId()
  {
    return secondaryId;
  }

  /**
   * @return the file name that was requested by the caller
   */
  public String getFileName()
  {
    return fileName;
  }

  /**
   * @return {@code true} if the document should be opened in read-only mode
   */
  public boolean isReadOnly()
  {
    return readOnly;
  }

}
