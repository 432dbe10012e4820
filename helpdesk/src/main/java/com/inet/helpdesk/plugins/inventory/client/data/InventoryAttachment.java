package com.inet.helpdesk.plugins.inventory.client.data;

import com.inet.annotations.JsonData;

@JsonData
public class InventoryAttachment {

  private Integer assetId;

  private String fileName;

  private String mimeType;

  private long fileLength;

  private long lastModified;

  /**
   * Creates an empty attachment item.
   */
  public InventoryAttachment() {
  }

  /**
   * Creates an attachment item describing the given file.
   *
   * @param assetId  the id of the asset the attachment belongs to
   * @param fileName the name of the file
   * @param mimeType The mime type of the attachment.
   * @param fileLength the size of the attachment.
   * @param lastModified the last modified time as long value
   */

  public InventoryAttachment(Integer assetId, String fileName, String mimeType, long fileLength, long lastModified) {
    this.assetId = assetId;
    this.fileName = fileName;
    this.mimeType = mimeType;
    this.fileLength = fileLength;
    this.lastModified = lastModified;
  }

  public Integer getAssetId() {
    return assetId;
  }

  public String getFileName() {
    return fileName;
  }

  /**
   * Equality uses only file length, name and MIME type, and ignores assetId and lastModified. The
   * same file attached to two assets compares equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof InventoryAttachment)) {
      return false;
    }

    InventoryAttachment that = (InventoryAttachment) o;

    // This object's fileName and mimeType must be non-null here, or the calls throw a
    // NullPointerException.
    return fileLength == that.fileLength
      && fileName.equals(that.fileName)
      && mimeType.equals(that.mimeType);
  }

  /**
   * Uses the same three fields as equals, so equal objects hash equally. The long product is cast
   * to int, so a length of 10 starts at 310.
   */
  @Override
  public int hashCode() {
    int result = (int) (31 * fileLength);
    result = 31 * result + fileName.hashCode();
    result = 31 * result + mimeType.hashCode();
    return result;
  }
}
