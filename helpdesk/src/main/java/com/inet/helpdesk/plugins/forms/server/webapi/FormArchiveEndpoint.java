/*
 * Serves two static web API actions for portable form archives. Export builds one form or a folder
 * bundle into a temporary ZIP file and returns a stream that deletes the file once it is closed.
 * Import checks and opens the uploaded ZIP archives, then hands them to the archive service, which
 * returns either a preview plan or the import result. Service failures become HTTP errors: limit
 * failures give 507 on export and 413 on import, and I/O failures give 500 on export and 400 on
 * import. Upload streams are closed on every path after the import call.
 */
package com.inet.helpdesk.plugins.forms.server.webapi;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.forms.server.api.FormsManager;
import com.inet.helpdesk.plugins.forms.server.api.model.FormDir;
import com.inet.helpdesk.plugins.forms.server.api.model.HDForm;
import com.inet.helpdesk.plugins.forms.server.archive.FormArchiveLimitException;
import com.inet.helpdesk.plugins.forms.server.archive.FormArchiveLimits;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.plugin.webapi.api.ApiException;
import com.inet.plugin.webapi.api.ApiHttpMethod;
import com.inet.plugin.webapi.api.ApiPreviewMode;
import com.inet.plugin.webapi.api.ApiUploadedFile;
import com.inet.plugin.webapi.api.annotation.Action;
import com.inet.plugin.webapi.api.annotation.ApiEndpoint;

import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Help Desk Forms API endpoints for bundled explicit portable form archives.
 */
@ApiEndpoint(path = "/helpdesk/forms", title = "HelpDesk Form Archives")
@InternalApi
public final class FormArchiveEndpoint {

  /**
   * Only static actions are exposed, so no instance is ever created.
   */
  private FormArchiveEndpoint() {
  }

  /**
   * Exports one form or one folder tree as a portable form archive.
   *
   * @param formId optional form identifier
   * @param folderId optional folder identifier defaulting to the root folder
   * @param includeSubfolders whether folder descendants are exported
   * @return streaming ZIP archive
   */
  @Action(path = "export", method = ApiHttpMethod.GET, produces = "application/zip")
  public static @Nonnull InputStream export(@Nullable GUID formId, @Nullable GUID folderId,
                                            @Nullable Boolean includeSubfolders) {
    // Passing both targets is rejected. Passing neither falls through to a root-folder export
    // further down.
    if (formId != null && folderId != null) {
      throw ApiException.badRequest("archive_target_ambiguous",
          "Specify either formId or folderId, not both.", "query", "formId");
    }
    FormsManager formsManager = FormsManager.getInstance();
    FormArchiveService archiveService = new FormArchiveService(formsManager);
    try {
      if (formId != null) {
        HDForm form = formsManager.getForm(formId);
        if (form == null) {
          throw ApiException.notFound("form_not_found", "The requested form does not exist.");
        }
        // The archive is written completely before this method returns. Limit and I/O failures are
        // therefore caught below and turned into API errors before any response bytes exist.
        return exportToTemporaryFile(output -> archiveService.writeForm(output, form));
      }
      // A null folderId selects the root folder. A null includeSubfolders counts as false because
      // Boolean.TRUE.equals(null) is false.
      GUID resolvedFolderId = folderId == null ? formsManager.getRootFolderID() : folderId;
      FormDir formDir = formsManager.getFolder(resolvedFolderId);
      if (formDir == null) {
        throw ApiException.notFound("folder_not_found", "The requested folder does not exist.");
      }
      return exportToTemporaryFile(output -> archiveService.writeFolderBundle(
          output, formDir, Boolean.TRUE.equals(includeSubfolders)));
    } catch (ApiException exception) {
      throw exception;
    } catch (FormArchiveLimitException exception) {
      throw new ApiException(507, "form_archive_export_too_large",
          "The form archive exceeds the configured export limit.", List.of(), exception);
    } catch (IOException exception) {
      throw new ApiException(500, "form_archive_export_failed",
          "The form archive could not be exported.", List.of(), exception);
    }
  }

  /**
   * Writes the archive to a temporary file and returns a stream that deletes the file when
   * closed.
   */
  private static @Nonnull InputStream exportToTemporaryFile(@Nonnull ArchiveWriter writer)
      throws IOException {
    // Writing to disk first, rather than streaming straight to the client, is what lets write
    // failures surface as exceptions from export.
    Path temporaryFile = Files.createTempFile("helpdesk-form-export-", ".zip");
    // Marks when ownership of the file passes to DeletingInputStream. Until that point, the
    // finally block is responsible for removing the file.
    boolean inputCreated = false;
    try {
      // The output stream is closed before the file is reopened, so every written byte is on disk
      // when reading starts.
      try (OutputStream output = Files.newOutputStream(temporaryFile)) {
        writer.write(output);
      }
      InputStream input = Files.newInputStream(temporaryFile);
      inputCreated = true;
      return new DeletingInputStream(input, temporaryFile);
    } finally {
      if (!inputCreated) {
        // Runs when writing or reopening the file fails, so the partial file does not stay behind.
        // The original exception still propagates.
        Files.deleteIfExists(temporaryFile);
      }
    }
  }

  /**
   * Lets the export lambdas throw IOException, which the standard java.util.function interfaces do
   * not allow.
   */
  @FunctionalInterface
  private interface ArchiveWriter {
    void write(@Nonnull OutputStream output) throws IOException;
  }

  /** Removes an exported archive after the response stream has been closed. */
  private static final class DeletingInputStream extends FilterInputStream {

    /**
     * The temporary archive that this stream owns and removes in close.
     */
    @Nonnull
    private final Path file;

    private DeletingInputStream(@Nonnull InputStream input, @Nonnull Path file) {
      super(input);
      this.file = file;
    }

    @Override
    public void close() throws IOException {
      // Deletion is attempted even if closing the wrapped stream fails. The first failure is
      // rethrown, and a later delete failure is attached to it as suppressed.
      IOException failure = null;
      try {
        super.close();
      } catch (IOException exception) {
        failure = exception;
      }
      try {
        Files.deleteIfExists(file);
      } catch (IOException exception) {
        if (failure == null) {
          failure = exception;
        } else {
          failure.addSuppressed(exception);
        }
      }
      if (failure != null) {
        throw failure;
      }
    }
  }

  /**
   * Imports one or more explicit portable form archives.
   *
   * @param request import options
   * @param archives uploaded ZIP archives
   * @param previewMode framework preview mode
   * @return creation plan or creation result
   */
  @Action(path = "import", method = ApiHttpMethod.POST)
  public static @Nonnull FormArchiveService.ImportResult importForms(
      @Nonnull ImportRequest request, @Nonnull List<ApiUploadedFile> archives,
      @Nonnull ApiPreviewMode previewMode) {
    // All three arguments are required. The fields inside request may be null and get defaults
    // below.
    Objects.requireNonNull(request, "request");
    Objects.requireNonNull(archives, "archives");
    Objects.requireNonNull(previewMode, "previewMode");
    if (archives.isEmpty()) {
      throw ApiException.badRequest("form_archive_required",
          "At least one form archive is required.", "multipart", "archives");
    }
    FormsManager formsManager = FormsManager.getInstance();
    // A null target folder means the root folder.
    GUID folderId = request.targetFolderId() == null
        ? formsManager.getRootFolderID()
        : request.targetFolderId();
    // A null conflict policy defaults to FAIL.
    FormArchiveService.ConflictPolicy policy =
        request.conflictPolicy() == null ? FormArchiveService.ConflictPolicy.FAIL
            : request.conflictPolicy();
    // The same limits object feeds both the upload checks and the service, so both enforce the
    // same thresholds.
    FormArchiveLimits limits = FormArchiveLimits.defaults();
    // This sits outside the try because openUploads closes its own partial streams on failure. The
    // finally block therefore only covers a fully opened list.
    List<InputStream> streams = openUploads(archives, limits);
    try {
      // Preview applies if either the request flag is true or the framework preview mode is
      // enabled. A null flag counts as false.
      return new FormArchiveService(formsManager, limits).importArchives(streams, folderId, policy,
          Boolean.TRUE.equals(request.preview()) || previewMode.isEnabled());
    } catch (FormArchiveLimitException exception) {
      throw new ApiException(413, "form_archive_too_large",
          "The form archive exceeds the configured import limit.", List.of(), exception);
    } catch (IOException exception) {
      // A FileNotFoundException from the service is reported as a missing target folder. Any other
      // I/O failure is treated as an invalid archive.
      if (exception instanceof FileNotFoundException) {
        throw ApiException.notFound("folder_not_found",
            "The requested target folder does not exist.");
      }
      throw new ApiException(400, "form_archive_invalid",
          "One or more form archives are invalid.", List.of(), exception);
    } catch (ClientMessageException exception) {
      // A blank or null client message is replaced with a generic text by safeMessage.
      throw ApiException.badRequest("form_invalid", safeMessage(exception), "body", "form");
    } catch (IllegalArgumentException exception) {
      // An IllegalArgumentException is reported as a conflict. Its message is used when present,
      // otherwise a generic text.
      throw ApiException.conflict("form_import_conflict", exception.getMessage() == null
          ? "The form import conflicts with existing forms or folders." : exception.getMessage());
    } finally {
      closeUploads(streams);
    }
  }

  /** Opens the upload streams after checking the archive count and each declared size. */
  private static @Nonnull List<InputStream> openUploads(@Nonnull List<ApiUploadedFile> archives,
                                                        @Nonnull FormArchiveLimits limits) {
    // The archive count is checked before any stream is opened, so an oversized batch opens
    // nothing.
    if (archives.size() > limits.getMaxArchives()) {
      throw new ApiException(413, "form_archive_too_large", "Too many form archives were uploaded.",
          List.of(), null);
    }
    List<InputStream> streams = new ArrayList<>(archives.size());
    try {
      for (int index = 0; index < archives.size(); index++) {
        // A null entry throws NullPointerException, which the outer catch handles by closing the
        // streams already opened.
        ApiUploadedFile archive = Objects.requireNonNull(archives.get(index),
            "archives[" + index + "]");
        // This uses the declared size of the upload. A size exactly equal to the limit passes, and
        // one byte more is rejected.
        long size = archive.getSize();
        if (size > limits.getMaxArchiveBytes()) {
          throw new ApiException(413, "form_archive_too_large",
              "A form archive exceeds the configured upload limit.", List.of(), null);
        }
        try {
          streams.add(archive.openStream());
        } catch (IOException exception) {
          throw new ApiException(400, "form_archive_invalid",
              "One or more form archives are invalid.", List.of(), exception);
        }
      }
      return streams;
    } catch (RuntimeException exception) {
      closeUploads(streams);
      throw exception;
    }
  }

  /**
   * Close failures are ignored so that one broken stream does not leave the remaining ones open.
   */
  private static void closeUploads(@Nonnull List<InputStream> streams) {
    for (InputStream stream : streams) {
      try {
        stream.close();
      } catch (IOException ignored) {
        // Best-effort close of uploaded streams.
      }
    }
  }

  private static @Nonnull String safeMessage(@Nonnull ClientMessageException exception) {
    return exception.getMessage() == null || exception.getMessage().isBlank()
        ? "The form definition is invalid." : exception.getMessage();
  }

  /**
   * Every component is optional. importForms substitutes the root folder, the FAIL policy and no
   * preview for nulls.
   */
  @JsonData
  public record ImportRequest(@Nullable GUID targetFolderId,
                              @Nullable FormArchiveService.ConflictPolicy conflictPolicy,
                              @Nullable Boolean preview) {
  }
}
