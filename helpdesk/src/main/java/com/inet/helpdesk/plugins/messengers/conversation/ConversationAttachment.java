/*
 * Describes one file attached to a messenger conversation. It holds the file name, size, content
 * type and kind, and optionally an origin id, a supplier of the file's bytes and a temporary file
 * on disk. The compact constructor validates the descriptive fields. Each of the two shorter
 * constructors fills either the id or the byte supplier. deleteTemporaryFile removes any temporary
 * file that was recorded.
 */
package com.inet.helpdesk.plugins.messengers.conversation;

import com.inet.helpdesk.shared.rpc.LargeContent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public record ConversationAttachment(@Nonnull String fileName,
                                     long size,
                                     @Nonnull String contentType,
                                     @Nonnull Kind kind,
                                     @Nullable String sourceId,
                                     @Nullable LargeContent.InputStreamProvider streamProvider,
                                     @Nullable Path temporaryFile) {

  /**
   * Only fileName, size, contentType and kind are checked; sourceId, streamProvider and
   * temporaryFile may be null.
   */
  public ConversationAttachment {
    if (fileName == null || fileName.isBlank()) {
      throw new IllegalArgumentException("fileName must not be blank");
    }
    // Zero and -1 pass this check, while -2 or any smaller value throws.
    if (size < -1) {
      throw new IllegalArgumentException("size must not be smaller than -1");
    }
    if (contentType == null || contentType.isBlank()) {
      throw new IllegalArgumentException("contentType must not be blank");
    }
    if (kind == null) {
      throw new IllegalArgumentException("kind must not be null");
    }
  }

  /**
   * Leaves the stream supplier and temporary file null, so hasContent returns false.
   */
  public ConversationAttachment(@Nonnull String fileName,
                                long size,
                                @Nonnull String contentType,
                                @Nonnull Kind kind,
                                @Nullable String sourceId) {
    this(fileName, size, contentType, kind, sourceId, null, null);
  }

  /**
   * Leaves sourceId and temporaryFile null, and the bytes are read through the given supplier.
   */
  public ConversationAttachment(@Nonnull String fileName,
                                long size,
                                @Nonnull String contentType,
                                @Nonnull Kind kind,
                                @Nonnull LargeContent.InputStreamProvider streamProvider) {
    this(fileName, size, contentType, kind, null, streamProvider, null);
  }

  /**
   * True only when a stream supplier is set; a sourceId on its own does not count as content.
   */
  public boolean hasContent() {
    return streamProvider != null;
  }

  /**
   * Returns at once when no temporary file is set; a file that is already gone, or an IOException
   * while deleting, is silently ignored.
   */
  public void deleteTemporaryFile() {
    if (temporaryFile == null) {
      return;
    }
    try {
      Files.deleteIfExists(temporaryFile);
    } catch (IOException ignore) {
      // Best effort cleanup.
    }
  }

  public enum Kind {
    PHOTO,
    DOCUMENT,
    VIDEO,
    AUDIO,
    VOICE,
    VIDEO_NOTE,
    ANIMATION,
    STICKER,
    UNKNOWN
  }
}
