package com.inet.helpdesk.plugins.attachments.server.backup;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;

/**
 * The persistence data of attachment table rows
 */
@JsonData
public class AttachmentRowForBackup
{
  private int attachmentType;
  private int ownerId;
  private int stepId;
  private int additionalId;

  /**
   * The checksum
   */
  private String checksum;

  // the filename only
  private String fileName;

  // the filelength in bytes
  private long fileLength;

  // whether the file is embedded
  private boolean isEmbedded;

  // timestamp of last file modification time
  private long lastModified;

  /**
   * Not written to JSON; getType uses it only when attachmentType is 0.
   */
  private transient AttachmentOwnerType type;

  /**
   * Needed so the JSON reader can create instances before filling the fields.
   */
  @SuppressWarnings("unused")
  private AttachmentRowForBackup()
  {
  }

  /**
   * secondId and thirdId are the table column names; they are kept as stepId and additionalId.
   */
  public AttachmentRowForBackup( int type, int ownerId, int secondId, int thirdId, String fileName, String checksum, long filelength, boolean isEmbedded,
                                 long lastModified )
  {
    super();
    this.attachmentType = type;
    this.ownerId = ownerId;
    this.stepId = secondId;
    this.additionalId = thirdId;
    this.fileName = fileName;
    this.checksum = checksum;
    this.fileLength = filelength;
    this.isEmbedded = isEmbedded;
    this.lastModified = lastModified;
  }

  /**
   * @return the type
   */
  public int getType()
  {
    // A stored type of 0 falls back to the transient owner type, if one is set.
    return attachmentType!=0 || type == null ? attachmentType : type.getId();
  }

  /**
   * @return the ownerId
   */
  public int getOwnerId()
  {
    return ownerId;
  }

  /**
   * @return the secondId
   */
  public int getStepId()
  {
    return stepId;
  }

  /**
   * @return the thirdId
   */
  public int getAdditionalId()
  {
    return additionalId;
  }

  /**
   * @return the checksum
   */
  public String getChecksum()
  {
    return checksum;
  }

  /**
   * @return the filename
   */
  public String getFileName()
  {
    return fileName;
  }

  /**
   * @return the length of the file in bytes
   */
  public long getFileLength()
  {
    return fileLength;
  }

  /**
   * @return the isEmbedded
   */
  public boolean isEmbedded()
  {
    return isEmbedded;
  }

  /**
   * @return the lastModified
   */
  public long getLastModified()
  {
    return lastModified;
  }

}
