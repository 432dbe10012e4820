package com.inet.helpdesk.plugins.eurooffice.source;

import com.inet.helpdesk.plugins.eurooffice.server.data.OpenDocumentRequest;
import com.inet.plugin.NamedExtension;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

/**
 * Adapter between HelpDesk and EuroOffice.
 */
public interface DocumentSource extends NamedExtension {

  /**
   * @return the source type
   */
  String getSourceType();

  /**
   * Resolves the document to edit for the current user opening the editor.
   *
   * @param request the open-document request
   * @return the document handle
   * @throws IOException when the resource cannot be found or edited
   */
  @Nonnull DocumentInfo describeDocument( @Nonnull OpenDocumentRequest request ) throws IOException;

  /**
   * Resolves metadata for a document on behalf of the user with the given GUID.
   *
   * @param userGuid the GUID (as string) of the user the action is performed for
   * @param reference the document reference
   * @return the metadata handle
   * @throws IOException when the resource cannot be found
   */
  @Nonnull DocumentInfo describeDocumentFor( @Nonnull String userGuid, @Nonnull DocumentReference reference ) throws IOException;

  /**
   * Opens the current content of a document.
   *
   * @param userGuid the GUID (as string) of the user the action is performed for
   * @param reference the document reference
   * @return an open stream over the document content, the caller must close it
   * @throws IOException when the content cannot be opened
   */
  @Nonnull InputStream openStream( @Nonnull String userGuid, @Nonnull DocumentReference reference ) throws IOException;

  /**
   * Writes the saved content back to the source as a new version of the document
   *
   * @param userGuid the GUID (as string) of the user the action is performed for
   * @param reference the document reference
   * @param content the new content to store
   * @param saveType final versus intermediate save
   * @throws IOException when the content cannot be written
   * @see SaveType
   */
  void saveDocument( @Nonnull String userGuid, @Nonnull DocumentReference reference, @Nonnull InputStream content, @Nonnull SaveType saveType ) throws IOException;

  /**
   * Re-checks read permission for a user identified by GUID.
   *
   * @param userGuid the GUID (as string) of the user to check
   * @param reference the document reference
   * @return {@code true} when the user may (still) read the document
   */
  boolean canRead( @Nonnull String userGuid, @Nonnull DocumentReference reference );

  /**
   * Re-checks write permission for a user identified by GUID.
   *
   * @param userGuid the GUID (as string) of the user to check
   * @param reference the document reference
   * @return {@code true} when the user may (still) write the document
   * @see #canRead(String, DocumentReference)
   */
  boolean canWrite( @Nonnull String userGuid, @Nonnull DocumentReference reference );

  @Override
  default @Nonnull String getExtensionName() {
    // The extension name is the source type, so the value stored in DocumentReference names the
    // implementation that handles it.
    return getSourceType();
  }
}
