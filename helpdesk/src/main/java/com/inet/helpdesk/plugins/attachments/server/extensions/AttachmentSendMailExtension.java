/*
 * Adds a step's files to an outgoing ticket mail. doExtendMailMessage first adds the step's
 * non-embedded attachments from the ticket attachment listing. For HTML steps it then rewrites
 * each image source that points at one of the plugin's own attachments into a cid: reference and
 * adds the image file to the mail. Both parts append to the same list in the context, and the
 * embedded part renames files whose names are already taken in that list, so the order of the two
 * calls matters. Lookup errors are logged and the affected file is skipped.
 */
package com.inet.helpdesk.plugins.attachments.server.extensions;

import com.inet.helpdesk.core.mail.extension.SendMailExtension;
import com.inet.helpdesk.core.mail.extension.SendMailExtensionContext;
import com.inet.helpdesk.plugins.attachments.server.AttachmentService;
import com.inet.helpdesk.plugins.attachments.server.AttachmentsServerPlugin;
import com.inet.helpdesk.plugins.attachments.server.TicketAttachmentService;
import com.inet.helpdesk.plugins.attachments.server.mail.ImageReferenceReplacer;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentFilePathBuilder;
import com.inet.helpdesk.plugins.attachments.shared.BooleanMatcher;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.mail.api.BaseEmail;

import java.sql.SQLException;
import java.util.List;

/**
 * Send attachments and inline images as attachments.
 */
public class AttachmentSendMailExtension implements SendMailExtension {

  private TicketAttachmentService ticketService;
  private AttachmentService attachmentService;

  public AttachmentSendMailExtension(TicketAttachmentService ticketService, AttachmentService attachmentService)
  {
    this.ticketService = ticketService;
    this.attachmentService = attachmentService;
  }

  @Override
  public void doExtendMailMessage(SendMailExtensionContext context, int ticketId, int reaStepId) {
    // Running this first means the inline images added next are renamed around these names, not
    // the other way round.
    addNonEmbeddedAttachments(context, ticketId, reaStepId);
    addEmbeddedImagesAsAttachments(context);
  }

  private void addEmbeddedImagesAsAttachments(SendMailExtensionContext context)
  {
    // check if there are images
    if (!context.getReaStepText().hasHtmlContent()) {
      return;
    }

    String content = context.getMailContextText();

    content = ImageReferenceReplacer.genericReplaceImageSources(content, src -> {

      // Only relative sources starting with Attachments/ belong to this plugin; external URLs and
      // other paths are returned unchanged.
      if (!src.startsWith("Attachments/")) {
        return src;//replace only own attachments
      }

      String restfulPath = src;
      // The source comes from HTML markup, so it is URL-decoded and then HTML-unescaped before
      // being parsed into a key.
      restfulPath = EncodingFunctions.decodeUrlPath(restfulPath);
      restfulPath = StringFunctions.decodeHTML(restfulPath);
      AttachmentKey attachmentKey = AttachmentFilePathBuilder.convertRestfulPathToKey(restfulPath);

      try {
        AttachmentRow row = attachmentService.getAttachment(attachmentKey);
        // A missing row keeps the original source and logs a warning, so the mail is still built.
        if (row == null) {
          AttachmentsServerPlugin.LOGGER.warn("Cannot find attachment for: " + src);
          return src;
        }

        AttachmentFileRow fileRow =
            attachmentService.getAttachmentFile(row.getChecksum(), row.getFileLength());

        // Uniqueness is checked against everything already added, including the non-embedded
        // files. For example, a second image.png becomes _image.png.
        String fileName = getUniqueFilename(row.getFileName(), context.getAttachmentsForMail());

        context.getAttachmentsForMail()
            .add(new SendMailExtension.AttachmentInfo(fileName, fileRow.getFilePath()));

        // The image source becomes a content-id reference built from the MIME-encoded unique file
        // name.
        return "cid:" + BaseEmail.encodeMIMEText(fileName);

      } catch (SQLException e) {
        AttachmentsServerPlugin.LOGGER.error(e);
      }
      // After an SQL error the source is left unchanged.
      return src;
    });

    // The rewritten markup replaces the mail text only after every source has been processed.
    context.setMailContextText(content);

  }

  private void addNonEmbeddedAttachments(SendMailExtensionContext context, int ticketId,
                                         int reaStepId)
  {
    // This picks the non-embedded attachments of the whole ticket; the filter below narrows them
    // to the step being mailed.
    List<AttachmentDescription> nonEmbeddedAttachments =
        ticketService.getAttachmentsForTicket(ticketId, ContextType.supporter).getAttachments()
            .getMatched(BooleanMatcher.ANY, BooleanMatcher.ONLY_FALSE);

    nonEmbeddedAttachments.stream().filter(att -> att.getStepId() == reaStepId).forEach(att -> {
      try {
        // The key is rebuilt from the description, with -1 as its fourth id.
        AttachmentRow row = attachmentService.getAttachment(new AttachmentKey(
            att.getAttachmentType(), att.getOwnerId(), att.getStepId(), -1, att.getFileName()));
        AttachmentFileRow fileRow =
            attachmentService.getAttachmentFile(row.getChecksum(), row.getFileLength());

        context.getAttachmentsForMail()
            .add(new SendMailExtension.AttachmentInfo(att.getFileName(), fileRow.getFilePath()));

      } catch (IllegalArgumentException | SQLException e) {
        AttachmentsServerPlugin.LOGGER.error(e);
      }
    });
  }

  /**
   * Check if fileName already exists in attachments for mail. If yes prepend '_' to the filename
   * until its unique.
   */
  private String getUniqueFilename(String fileName,
                                   List<SendMailExtension.AttachmentInfo> attachmentsForMail)
  {
    // The loop ends after at most as many passes as there are entries in the list, because each
    // pass yields a new, longer name.
    while (existsAlready(fileName, attachmentsForMail)) {
      fileName = "_" + fileName;
    }
    return fileName;
  }

  private boolean existsAlready(String fileName,
                                List<SendMailExtension.AttachmentInfo> attachmentsForMail)
  {
    // The comparison is exact and case-sensitive, so image.png and Image.png count as different.
    return attachmentsForMail.stream().anyMatch(att -> att.getFileName().equals(fileName));
  }

}
