/*
 * Serves ticket attachments to the Euro-Office editor integration as documents of source type
 * "ticket-attachment". The reference's resource id holds the ticket id, parsed as an int. The
 * secondary id is a second int that goes into the attachment key. Describing, reading and saving
 * turn the reference into an AttachmentKey and go through the attachment services, while access
 * questions go to the ticket permission checker. Each per-user call runs inside a UserAccountScope
 * created from the user guid and closed when that call returns. A final save first replaces the
 * attachment data and only then records a REA step on the ticket.
 */
package com.inet.helpdesk.plugins.eurooffice.source;

import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.plugins.attachments.server.AttachmentService;
import com.inet.helpdesk.plugins.attachments.server.TicketAttachmentService;
import com.inet.helpdesk.plugins.attachments.server.api.TicketAttachmentProvider;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;
import com.inet.helpdesk.plugins.eurooffice.EuroOfficeServerPlugin;
import com.inet.helpdesk.plugins.eurooffice.server.data.OpenDocumentRequest;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.id.GUID;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.http.upload.AttachmentType;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

public class TicketAttachmentDocumentSource implements DocumentSource {

  private static final Logger LOGGER = Logger.getLogger(TicketAttachmentDocumentSource.class.getName());

  @SuppressWarnings("null")
  @Nonnull
  @Override
  public String getSourceType() {
    // Must match the source type literal that describeDocument writes into the references it
    // builds.
    return "ticket-attachment";
  }

  @SuppressWarnings("null")
  @Nonnull
  @Override
  public DocumentInfo describeDocument(@Nonnull OpenDocumentRequest request) throws IOException {
    // Read access is checked before any attachment lookup, so a user without it gets an
    // IOException and no details of the attachment; a non-numeric resource id already fails here
    // with "Invalid ticket id.".
    int ticketId = parseTicketId(request.getResourceId());
    if (!TicketManager.getTicketPermissionChecker().checkCurrentUserCanReadTicket(ticketId)) {
      throw new IOException("No read access to ticket attachments.");
    }
    // Missing write permission does not stop the document from opening; it only clears the
    // editable flag of the returned info.
    boolean canWrite = TicketManager.getTicketPermissionChecker().checkCurrentUserCanWriteTicket(ticketId);
    return buildOpenedDocument(new DocumentReference("ticket-attachment", request.getResourceId(),
                                                     request.getSecondaryId(), request.getFileName()), canWrite);
  }

  @SuppressWarnings("null")
  @Nonnull
  @Override
  public DocumentInfo describeDocumentFor(@Nonnull String userGuid, @Nonnull DocumentReference reference)
                                                                                                          throws IOException {
    // Unlike describeDocument, no permission check runs here and the document is always described
    // as editable; the user guid only sets the scope for the attachment lookup.
    try (UserAccountScope ignored = userAccountScope(userGuid)) {
      return buildOpenedDocument(reference, true);
    }
  }

  @SuppressWarnings("null")
  @Nonnull
  @Override
  public InputStream openStream(@Nonnull String userGuid, @Nonnull DocumentReference reference) throws IOException {
    try (UserAccountScope ignored = userAccountScope(userGuid)) {
      // Resolves in three steps: the attachment row by key, then the stored file record by that
      // row's checksum and length, then the persistence entry at the record's path; each missing
      // link ends in its own IOException.
      AttachmentService attachmentService = ServerPluginManager.getInstance()
                                                                                  .getSingleInstance(AttachmentService.class);
      try {
        AttachmentRow attachment = attachmentService.getAttachment(attachmentKey(reference));
        if (attachment == null) {
          throw new IOException("Attachment not found.");
        }
        AttachmentFileRow attachmentFile = attachmentService.getAttachmentFile(attachment.getChecksum(),
                                                                               attachment.getFileLength());
        if (attachmentFile == null) {
          throw new IOException("Attachment file record not found.");
        }
        PersistenceEntry attachmentEntry = AppDataLocation.getAttachmentFile(attachmentFile.getFilePath());
        if (attachmentEntry == null || !attachmentEntry.exists()) {
          throw new IOException("Attachment file not found.");
        }
        // The returned stream outlives the user scope closed on return and belongs to the caller,
        // who must close it.
        InputStream inputStream = attachmentEntry.getInputStream();
        if (inputStream == null) {
          throw new IOException("Attachment can not be read.");
        }
        return inputStream;
      } catch (SQLException e) {
        // Database failures surface as IOException with the SQLException as cause, the only
        // checked type this method declares.
        throw new IOException(e);
      }
    }
  }

  @Override
  public void saveDocument(@Nonnull String userGuid,
                           @Nonnull DocumentReference reference,
                           @Nonnull InputStream stream,
                           @Nonnull SaveType saveType) throws IOException {
    // Non-final save types return at once, so nothing is written and no REA step is recorded until
    // a final save arrives.
    if (!saveType.isFinal()) {
      return;
    }
    try (UserAccountScope ignored = userAccountScope(userGuid)) {
      AttachmentKey key = attachmentKey(reference);
      // Only ticket attachments can be saved; any other owner type is logged and skipped without
      // an exception.
      if (key.getType() != AttachmentOwnerType.TicketAttachment) {
        LOGGER.log(Level.WARNING, "Save for non-ticket attachment not yet supported: ownerType=" + key.getType()
                   + " reference=" + reference);
        return;
      }
      TicketAttachmentService ticketAttachmentService = (TicketAttachmentService)ServerPluginManager.getInstance()
                                                                                                    .getSingleInstance(TicketAttachmentProvider.class);
      // The incoming stream is buffered in a temp file so its size is known up front and every
      // getStream call can open a fresh stream on the same bytes.
      Path tempFile = Files.createTempFile("eurooffice-ticket-save-", ".bin");
      try {
        Files.copy(stream, tempFile, StandardCopyOption.REPLACE_EXISTING);
        long size = Files.size(tempFile);
        LargeContent content = new LargeContent(new LargeContent.InputStreamProvider() {
          @Override
          public long getSize() {
            return size;
          }

          @Override
          public InputStream getStream() {
            try {
              return Files.newInputStream(tempFile);
            } catch (IOException e) {
              // getStream cannot throw a checked exception, so a failure to open the temp file is
              // rethrown unchecked.
              throw new IllegalStateException(e);
            }
          }
        });
        content.setName(reference.getFileName());
        content.setContentType(AttachmentType.Attachment);
        // Integer.valueOf throws NumberFormatException for a non-numeric id, and it is not caught
        // in this method.
        ticketAttachmentService.updateAttachmentData(Integer.valueOf(reference.getResourceId()),
                                                     Integer.valueOf(reference.getSecondaryId()), content);
        // Runs only after the data update returned, so no step is recorded for content that failed
        // to save; the saved data stays in place whether or not the step succeeds.
        recordEditedReaStep(reference);
      } finally {
        // Runs even when the update throws; the content built above can therefore only be read
        // while updateAttachmentData is running.
        Files.deleteIfExists(tempFile);
      }
    }
  }

  @Override
  public boolean canRead(@Nonnull String userGuid, @Nonnull DocumentReference reference) {
    try (UserAccountScope ignored = userAccountScope(userGuid)) {
      // A parse failure or any runtime error turns into false, so callers get a denial instead of
      // an exception, with the cause logged only at FINE level.
      return TicketManager.getTicketPermissionChecker().checkCurrentUserCanReadTicket(parseTicketId(reference.getResourceId()));
    } catch (IOException | RuntimeException e) {
      LOGGER.log(Level.FINE, "Cannot re-check ticket read permission for user " + userGuid, e);
      return false;
    }
  }

  @Override
  public boolean canWrite(@Nonnull String userGuid, @Nonnull DocumentReference reference) {
    try (UserAccountScope ignored = userAccountScope(userGuid)) {
      int ticketId = parseTicketId(reference.getResourceId());
      // Same fallback as canRead: a resource id of "x" makes parseTicketId throw an IOException,
      // and the method answers false.
      return TicketManager.getTicketPermissionChecker().checkCurrentUserCanWriteTicket(ticketId);
    } catch (IOException | RuntimeException e) {
      LOGGER.log(Level.FINE, "Cannot re-check ticket write permission for user " + userGuid, e);
      return false;
    }
  }

  /**
   * Creates a new {@link UserAccountScope} for the given user guid.
   */
  private static @Nonnull UserAccountScope userAccountScope(@Nonnull String userGuid) {
    // The caller must close the scope; every caller here does so with try-with-resources.
    return UserAccountScope.create(GUID.valueOf(userGuid));
  }

  /**
   * Records the saved edit as a REA step on the ticket, applying action -21 in a privileged scope.
   * Errors are logged and not thrown.
   */
  private static void recordEditedReaStep(@Nonnull DocumentReference reference) {
    // Nested inside the user scope opened by saveDocument, and closed again before that one.
    try (UserAccountScope ignored = UserAccountScope.createPrivileged()) {
      // The action from ActionManager.get(-21) is handed to applyAction unchanged; the step
      // description is the plugin message "eurooffice.reastep.document.edited" with the file name
      // as its argument.
      ActionVO primarySolutionAction = ActionManager.getInstance().get(-21);
      MutableReaStepData data = new MutableReaStepData();
      data.put(ReaStepVO.FIELD_DESC, EuroOfficeServerPlugin.MSG.getMsg("eurooffice.reastep.document.edited",
                                                                       reference.getFileName()));
      // A NumberFormatException from Integer.parseInt, like any other RuntimeException here, is
      // caught below and only logged.
      TicketManager.getManipulator().applyAction(Integer.parseInt(reference.getResourceId()), data,
                                                 ReaStepTextVO.empty(), primarySolutionAction,
                                                 ExtensionArguments.create());
    } catch (RuntimeException e) {
      LOGGER.log(Level.WARNING, "Failed to create ReaStep for saved document " + reference.getFileName(), e);
    }
  }

  @Nonnull
  private DocumentInfo buildOpenedDocument(@Nonnull DocumentReference reference, boolean editable) throws IOException {
    // The attachment row supplies only the size and last-modified time; the file name, extension
    // and MIME type all come from the reference's file name.
    AttachmentService attachmentService = ServerPluginManager.getInstance()
                                                                                .getSingleInstance(AttachmentService.class);
    try {
      AttachmentRow attachment = attachmentService.getAttachment(attachmentKey(reference));
      if (attachment == null) {
        throw new IOException("Attachment not found.");
      }
      @SuppressWarnings("null")
      String extension = DocumentTypes.getExtension(reference.getFileName());
      // When DocumentTypes yields no extension for the file name, the file is rejected before any
      // DocumentInfo is built.
      if (extension == null) {
        throw new IOException("Unsupported attachment file type.");
      }
      return new DocumentInfo(reference,
                              reference.getFileName(),
                              extension,
                              DocumentTypes.getMimeType(reference.getFileName()),
                              attachment.getFileLength(),
                              attachment.getLastModified(),
                              editable);
    } catch (SQLException e) {
      throw new IOException(e);
    }
  }

  @SuppressWarnings("null")
  @Nonnull
  private static AttachmentKey attachmentKey(@Nonnull DocumentReference reference) {
    // The owner type is always TicketAttachment; the ids go through Integer.valueOf, so "12" and
    // "5" give 12 and 5, while a non-numeric id throws NumberFormatException to the caller.
    return new AttachmentKey(AttachmentOwnerType.TicketAttachment,
                             Integer.valueOf(reference.getResourceId()),
                             Integer.valueOf(reference.getSecondaryId()),
                             -1,
                             reference.getFileName());
  }

  private static int parseTicketId(String resourceId) throws IOException {
    try {
      // Maps NumberFormatException to IOException so callers handle a single checked type: "42"
      // gives 42, while "abc", "" or null give "Invalid ticket id.".
      return Integer.parseInt(resourceId);
    } catch (NumberFormatException e) {
      throw new IOException("Invalid ticket id.", e);
    }
  }
}
