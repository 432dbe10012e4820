package com.inet.helpdesk.plugins.eurooffice.source;

import com.inet.annotations.JsonData;

/**
 * Stable, serializable identifier of a document to be edited.
 *
 * <p>Each {@link DocumentSource} implementation owns the meaning of {@link #resourceId} and
 * {@link #secondaryId}; this class only transports them.
 */
@JsonData
public class DocumentReference {

  private String sourceType;
  private String resourceId;
  private String secondaryId;
  private String fileName;

  /**
   * Kept for JSON deserialization. Every field stays null until the deserializer fills it, so code
   * receiving such an instance must not assume values are set.
   */
  @SuppressWarnings("unused") // JSON deserialization
  private DocumentReference() {
  }

  /**
   * @param sourceType the {@link DocumentSource#getSourceType() source type} that handles this reference
   * @param resourceId the source-specific resource id
   * @param secondaryId the source-specific secondary id, or {@code null}
   * @param fileName the file name including its extension, from which the document type is derived
   */
  public DocumentReference( String sourceType, String resourceId, String secondaryId, String fileName ) {
    // No validation happens here. Null or malformed ids are accepted and only fail when a source
    // parses them; for example, DeviceAttachmentSource needs a decimal integer resourceId.
    this.sourceType = sourceType;
    this.resourceId = resourceId;
    this.secondaryId = secondaryId;
    this.fileName = fileName;
  }

  /**
   * @return the source type
   */
  public String getSourceType() {
    return sourceType;
  }

  /**
   * @return the source-specific resource id
   */
  public String getResourceId() {
    return resourceId;
  }

  /**
   * @return the source-specific secondary id, or {@code null}
   */
  public String getSecondaryId() {
    return secondaryId;
  }

  /**
   * @return the file name including its extension
   */
  public String getFileName() {
    return fileName;
  }
}
