package com.inet.helpdesk.webapi.data.step;

import com.inet.annotations.JsonData;
import com.inet.http.upload.AttachmentDescription;
import com.inet.shared.http.upload.AttachmentType;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Response data for an attachment in a ticket reaction step
 */
@JsonData
@Schema(description = "Response data for an attachment in a ticket reaction step")
public class AttachmentResponseData extends AttachmentDescription
{

  /**
   * Transient and hidden in the schema, so the step ID is kept for server-side grouping but is not
   * part of the documented response.
   */
  @Schema(description = "The ID of the reaction step this attachment belongs to", hidden = true)
  private transient Integer stepId;

  /**
   * Size in bytes, stored as given; no check is made against the actual file.
   */
  @Schema(description = "The size of the attachment file in bytes")
  private long fileLength;

  @Schema(description = "The relative URL to access this attachment")
  private String url;

  /**
   * @param stepId        the ID of the reaction step this attachment belongs to
   * @param fileName      the name of the file
   * @param fileLength    the size of the file in bytes
   * @param lastModified  the timestamp when the file was last modified
   * @param url           the relative URL to access the attachment
   * @param isEmbedded    true if this is an embedded image, false for a regular attachment
   */
  public AttachmentResponseData( Integer stepId, String fileName, long fileLength, long lastModified, String url, boolean isEmbedded )
  {
    // The embedded flag only selects the attachment type passed to the superclass; an embedded
    // image and a regular file are otherwise built the same way.
    super( fileName, lastModified, isEmbedded ? AttachmentType.EmbeddedImage : AttachmentType.Attachment );
    this.stepId = stepId;
    this.fileLength = fileLength;
    this.url = url;
    
  }

  /**
   * @return the ID of the reaction step this attachment belongs to
   */
  public Integer getStepId()
  {
    return stepId;
  }

}
