/*
 * JSON carrier for a stored attachment, holding its owner, step and extra ids, type, file name,
 * MIME type, size, modification time and the embedded and duplicate flags. The constructor sets
 * every value, and only embedded changes later through setEmbedded.
 */
package com.inet.helpdesk.plugins.ticketlist.api.data;

import com.inet.annotations.JsonData;

/**
 * Contains data of a saved attachment.
 */
@JsonData
public class SavedAttachmentData
{
  /**
   * The boxed Integer ids may be null, unlike the primitive typeId.
   */
  private Integer ownerId;

  private Integer stepId;

  private Integer additionalId;

  private int typeId;

  private String fileName;

  private String mimeType;

  private long fileLength;

  private long lastModified;

  private boolean embedded;

  private boolean duplicate;

  public SavedAttachmentData( Integer ownerId, Integer stepId, Integer additionalStepId, int typeId, String fileName,
                              String mimeType, long fileLength, long lastModified, boolean embedded, boolean duplicate )
  {
    this.ownerId = ownerId;
    this.stepId = stepId;
    // The constructor parameter additionalStepId is stored in the field additionalId.
    this.additionalId = additionalStepId;
    this.typeId = typeId;
    this.fileName = fileName;
    this.mimeType = mimeType;
    this.fileLength = fileLength;
    this.lastModified = lastModified;
    this.embedded = embedded;
    this.duplicate = duplicate;
  }

  /**
   * Private, so only deserialization uses this empty constructor.
   */
  @SuppressWarnings("unused")
  private SavedAttachmentData()
  {
    // for serialization
  }

  /**
   * @return the stepId
   */
  public Integer getStepId()
  {
    return stepId;
  }

  /**
   * @return the lastModified
   */
  public long getLastModified()
  {
    return lastModified;
  }

  /**
   * @return the embedded
   */
  public boolean isEmbedded()
  {
    return embedded;
  }

  /**
   * The only setter, so embedded is the single value that changes after construction.
   */
  public void setEmbedded( boolean embedded )
  {
    this.embedded = embedded;
  }

  /**
   * @return the ownerId
   */
  public Integer getOwnerId()
  {
    return ownerId;
  }

  /**
   * @return the typeId
   */
  public int getTypeId()
  {
    return typeId;
  }

  /**
   * @return the fileName
   */
  public String getFileName()
  {
    return fileName;
  }
}
