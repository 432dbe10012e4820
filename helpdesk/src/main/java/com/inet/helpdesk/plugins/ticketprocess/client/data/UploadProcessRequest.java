/*
 * Carries a process upload request from the client: the target folder, the uploaded attachments,
 * and flags that control overwriting and validation.
 */
package com.inet.helpdesk.plugins.ticketprocess.client.data;

import com.inet.annotations.JsonData;
import com.inet.http.upload.AttachmentDescription;

import java.util.List;

/**
 * Request to upload a process.
 * 
 *
 */
@JsonData
public class UploadProcessRequest
{
  private String folderId;

  private List<AttachmentDescription> attachments;

  private boolean forceOverwrite;

  private boolean validateFirst;

  /**
   * Any instance whose flags are not set after construction does not overwrite existing processes
   * and validates before importing.
   */
  @SuppressWarnings( "unused" )
  private UploadProcessRequest()
  {
    // json constructor
    forceOverwrite = false;
    validateFirst = true;
  }

  /**
   * @return folderId
   */
  public String getFolderId()
  {
    return folderId;
  }

  /**
   * @return forceOverwrite
   */
  public boolean isForceOverwrite()
  {
    return forceOverwrite;
  }

  /**
   * @return validateFirst
   */
  public boolean isValidateFirst()
  {
    return validateFirst;
  }

  /**
   * @return attachments
   */
  public List<AttachmentDescription> getAttachments()
  {
    return attachments;
  }
}
