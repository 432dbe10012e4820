package com.inet.helpdesk.plugins.eurooffice.source;

import javax.annotation.Nonnull;

/**
 * Resolved metadata for a document open request.
 */
public class DocumentInfo {

  /**
   * All fields are final. Use withEditable to get a variant with different editability.
   */
  private final DocumentReference reference;

  private final String title;

  private final String fileType;

  private final String mimeType;

  /**
   * size and lastModified are stored exactly as the source supplies them, without checks.
   */
  private final long size;

  private final long lastModified;

  private final boolean editable;

  /**
   * @param reference the stable document reference
   * @param title the display title including file extension
   * @param fileType the file extension without a leading dot
   * @param mimeType the MIME type
   * @param size the content size in bytes
   * @param lastModified the last-modified timestamp in epoch millis
   * @param editable whether the user may edit the document
   */
  public DocumentInfo( @Nonnull DocumentReference reference, @Nonnull String title, @Nonnull String fileType, @Nonnull String mimeType, long size, long lastModified,
                       boolean editable ) {
    this.reference = reference;
    this.title = title;
    this.fileType = fileType;
    this.mimeType = mimeType;
    this.size = size;
    this.lastModified = lastModified;
    this.editable = editable;
  }

  /**
   * @return the document reference
   */
  public @Nonnull DocumentReference getReference() {
    return reference;
  }

  /**
   * @return the display title including its file extension
   */
  public @Nonnull String getTitle() {
    return title;
  }

  /**
   * @return the file extension without a leading dot
   */
  public @Nonnull String getFileType() {
    return fileType;
  }

  /**
   * @return the MIME type
   */
  public @Nonnull String getMimeType() {
    return mimeType;
  }

  /**
   * @return the content size in bytes
   */
  public long getSize() {
    return size;
  }

  /**
   * @return the last-modified timestamp in epoch millis
   */
  public long getLastModified() {
    return lastModified;
  }

  /**
   * @return whether the user may edit the document
   */
  public boolean isEditable() {
    return editable;
  }

  /**
   * @param editable whether the user may edit the document
   * @return a copy with the given editing permission
   */
  public @Nonnull DocumentInfo withEditable( boolean editable ) {
    // Returns a new instance and leaves this one unchanged. The reference object is shared, not
    // copied.
    return new DocumentInfo( reference, title, fileType, mimeType, size, lastModified, editable );
  }

}
