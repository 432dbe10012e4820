package com.inet.helpdesk.plugins.attachments.server.mail;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.TempDirectory;
import com.inet.helpdesk.core.error.HelpDeskErrorCodes;
import com.inet.helpdesk.core.error.HelpDeskServerException;
import com.inet.helpdesk.core.mail.EmailReaderExtension;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeHasAttachments;
import com.inet.helpdesk.plugins.attachments.server.AttachmentStatementProvider;
import com.inet.helpdesk.plugins.attachments.server.AttachmentsServerPlugin;
import com.inet.helpdesk.plugins.attachments.server.TicketAttachmentService;
import com.inet.helpdesk.plugins.attachments.server.extensions.TicketAttachmentAdder;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.mail.api.AttachedFile;
import com.inet.shared.http.upload.AttachmentType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * {@link EmailReaderExtension} to add the attachments of received emails to the ticket via the {@link
 * TicketAttachmentService}, and to replace the references to attachments within the mail content.
 */
public class EmailReaderAttachmentExtension implements EmailReaderExtension {

    /** {@link TicketAttachmentService} instance to use. */
    private TicketAttachmentService ticketAttachmentService;

    /** {@link AttachmentStatementProvider} instance to use. */
    private AttachmentStatementProvider attachmentStatementProvider;

    /** {@link TicketAttachmentAdder} instance to use. */
    private TicketAttachmentAdder adder;

    /**
     * Creates a new instance. You have to call {@link #setAttachmentConnectionProvider(AttachmentStatementProvider)}
     * before calling {@link #extend(java.sql.Connection, int, int, String, Vector, String, boolean)}.
     *
     * @param ticketAttachmentService {@link TicketAttachmentService} that will be used for attachment DB manipulation.
     *        <i>Must not be <code>null</code>.</i>
     * @param adder {@link TicketAttachmentAdder} that will convert external images to attachments
     * @throws java.lang.IllegalArgumentException If the given ticket attachment service is <code>null</code>.
     */
    public EmailReaderAttachmentExtension(final TicketAttachmentService ticketAttachmentService,
                                          final TicketAttachmentAdder adder) {
        if (ticketAttachmentService == null) {
            throw new IllegalArgumentException("ticket attachment service must not be null");
        }
        this.adder = adder;
        this.ticketAttachmentService = ticketAttachmentService;
    }

    /**
     * Set attachment connection provider to use.
     *
     * @param attachmentStatementProvider {@link AttachmentStatementProvider} to use by the {@link
     *        TicketAttachmentService} instance. <i>Must not be <code>null</code>.</i>
     * @throws java.lang.IllegalArgumentException If the given parameter is <code>null</code>.
     */
    public void setAttachmentConnectionProvider(final AttachmentStatementProvider attachmentStatementProvider) {
        if (attachmentStatementProvider == null) {
            throw new IllegalArgumentException("attachment connection provider must not be null");
        }
        this.attachmentStatementProvider = attachmentStatementProvider;
    }

    /**
     * @see EmailReaderExtension#extend(java.sql.Connection, int, int, String, Vector, String, boolean)
     */
    @Override
    public String extend(final Connection connection, final int ticketId, final int stepId, String mailContent,
                         final Vector<AttachedFile> attachmentFiles, final String httpString, final boolean newTicket)
        throws IOException {
        // The constructor guarantees the service, but the statement provider comes from the
        // setter, which must run before the first call.
        if (ticketAttachmentService == null || attachmentStatementProvider == null) {
            throw new IllegalStateException(
                "at least one of EmailReaderAttachmentExtension's mandatory dependencies is null");
        }
        if (connection == null) {
            throw new IllegalArgumentException("connection must not be null");
        }
        if (mailContent == null) {
            throw new IllegalArgumentException("mail content must not be null");
        }

        // let the attachment statements use the given connection until this method is done
        attachmentStatementProvider.setConnection(connection, false);
        // The finally block clears the connection on every exit, including exceptions, so the
        // provider never keeps the caller's connection after this method returns.
        try {

            // A null or empty list skips straight to the external image conversion.
            if (attachmentFiles != null && !attachmentFiles.isEmpty()) {
                final Vector<AttachedFile> addedAttachmentFiles = new Vector<>();
                final List<AttachmentDescription> addedAttachmentDescriptions = new ArrayList<>();
                if (newTicket) {
                    // for a new ticket the attachment flag is set directly with a single update
                    boolean attFlag = false;
                    for (int index = 0; index < attachmentFiles.size(); index++) {
                        final AttachedFile attFile = attachmentFiles.get(index);
                        final LargeContent attachment = createAttachmentData(attFile, mailContent);

                        final AttachmentDescription attachmentDesc;
                        try {
                            final AttachmentDescription[] descriptions =
                                ticketAttachmentService
                                    .addAttachments(ticketId, stepId, new LargeContent[]{attachment});
                            // Exactly one LargeContent is passed, so element 0 is the description
                            // for this attachment.
                            attachmentDesc = descriptions[0];
                        } catch (Exception ex) {
                            AttachmentsServerPlugin.LOGGER.error(ex);
                            // Skipping a failed attachment leaves nothing behind in either list,
                            // so addedAttachmentFiles and addedAttachmentDescriptions stay the
                            // same length and index i of one always matches index i of the other.
                            continue;
                        }
                        addedAttachmentFiles.add(attFile);
                        addedAttachmentDescriptions.add(attachmentDesc);

                        // Embedded images alone never set the flag. If every attachment is
                        // embedded or every add fails, the update below writes the false value.
                        if (attachment.getContentType() != AttachmentType.EmbeddedImage) {
                            attFlag = true;
                        }
                    }
                    // update Anlagen flag of TicketAttribute for the created ticket
                    final String sql = String.format("UPDATE tblBuendel SET Anlagen = %d, Indiziert = 0 WHERE " +
                        "BunID = %d", TicketAttributeHasAttachments.valueAsInt(attFlag), ticketId);
                    // The update runs on the caller's connection and also resets Indiziert to 0.
                    // An SQL failure is only logged, so the attachments stay added and mail
                    // processing continues.
                    try (Statement stm = connection.createStatement()) {
                        stm.executeUpdate(sql);
                    } catch (SQLException ex) {
                        HDLogger.error(String.format(
                            "Could not set attachment flag of ticket with ID \"%d\".", ticketId));
                        HDLogger.error(ex);
                    }
                } else {
                    for (int index = 0; index < attachmentFiles.size(); index++) {
                        final AttachedFile attFile = attachmentFiles.get(index);
                        final LargeContent attachment = createAttachmentData(attFile, mailContent);

                        final AttachmentDescription attachmentDesc;
                        try {
                            final AttachmentDescription[] descriptions =
                                ticketAttachmentService
                                    .addAttachments(ticketId, stepId, new LargeContent[]{attachment});
                            attachmentDesc = descriptions[0];
                        } catch (Exception ex) {
                            AttachmentsServerPlugin.LOGGER.error(ex);
                            continue;
                        }
                        addedAttachmentFiles.add(attFile);
                        addedAttachmentDescriptions.add(attachmentDesc);
                    }
                    // For an existing ticket the service recomputes the flag, instead of this
                    // method deciding it from the added types.
                    ticketAttachmentService.updateAttachmentFlagWithBackdoor(ticketId);
                }

                // This runs only after every addAttachments call, because each LargeContent reads
                // its bytes from these files when the service asks for the stream.
                deleteReferencedFilesFromDirAttachmentsPuffer(attachmentFiles);

                // Without an httpString, references are replaced in the mail content itself.
                // Otherwise only the buffered text parts of the attachments are rewritten and
                // stored, and mailContent stays as it is here.
                final boolean isHtmlMail = httpString == null || httpString.isEmpty();
                final AttachmentDescription[] attachmentDescriptions =
                    addedAttachmentDescriptions.toArray(new AttachmentDescription[addedAttachmentDescriptions.size()]);
                if (isHtmlMail) {
                    mailContent = ImageReferenceReplacer.replaceWithRestful(addedAttachmentFiles,
                        attachmentDescriptions, mailContent, null);
                } else {
                    updateImageReferencesInTextParts(ticketId, stepId, addedAttachmentFiles, attachmentDescriptions,
                        httpString, mailContent);
                }
            }

            // convert external images to attachments and update references (if some exist) independently of
            // whether attachments have been found or not in mail
            final String manipulated = adder.convertExternalImagesToAttachments(ticketId, stepId, mailContent);
            // A null result means no external image was converted, so the content is returned
            // unchanged.
            if (manipulated != null) {
                mailContent = manipulated;
            }

            return mailContent;
        } finally {
            attachmentStatementProvider.resetConnectionToNull();
        }
    }

    /**
     * Replaces image references within the buffered text content of the given attachments and updates the
     * attachment data in the DB for each attachment whose content changed.
     *
     * @param ticketId The ID of the ticket to which the attachments have been added.
     * @param stepId The ID of the step whose attachments shall be updated.
     * @param attachmentFiles Attachments whose text content may contain image references.
     * @param attachmentDescriptions The descriptions of the attachments in DB, in the same order as the files.
     * @param httpString The HTTP string used for replacing references.
     * @param mailContent The mail content, used to determine the type of an attachment.
     * @throws IOException If updating an attachment's data failed.
     */
    private void updateImageReferencesInTextParts(final int ticketId, final int stepId,
                                                  final Vector<AttachedFile> attachmentFiles,
                                                  final AttachmentDescription[] attachmentDescriptions,
                                                  final String httpString, final String mailContent)
        throws IOException {
        for (int index = 0; index < attachmentFiles.size(); index++) {
            final AttachedFile attachment = attachmentFiles.get(index);
            final String bufferedContent = attachment.getBufferedContent();
            if (bufferedContent != null) {
                // The comparison below ignores case, so a result that differs only in letter case
                // counts as unchanged and is not written back.
                final String newContent = ImageReferenceReplacer.replaceWithRestful(
                    attachmentFiles, attachmentDescriptions, bufferedContent, httpString);
                // update attachment only if the new attachment content is not entirely equal to the old one for
                // the case some image references could be replaced in the text part of the attachment
                if (!bufferedContent.equalsIgnoreCase(newContent)) {
                    // Picking the description by loop index relies on attachmentFiles and
                    // attachmentDescriptions being parallel, as extend builds them.
                    final AttachmentDescription matchedDesc = attachmentDescriptions[index];

                    // The size is taken from the encoded bytes, not from the string length. For
                    // example, "ä" is one char but two UTF-8 bytes.
                    final byte[] byteData = newContent.getBytes(StandardCharsets.UTF_8); // use UTF-8 here

                    final LargeContent data = new LargeContent(new LargeContent.InputStreamProvider() {
                        @Override
                        public InputStream getStream() {
                            // A fresh stream is created on every call, so the data can be read
                            // more than once.
                            return new ByteArrayInputStream(byteData);
                        }

                        public long getSize() {
                            return byteData.length;
                        }
                    });
                    data.setContentType(getTypeOfAttachment(attachment, mailContent));
                    // The name comes from the stored description rather than the local file.
                    data.setName(matchedDesc.getFileName());

                    // The buffered content is kept in step with what was written to the DB.
                    attachment.setBufferedContent(newContent);

                    ticketAttachmentService.updateAttachmentData(ticketId, stepId, data);
                }
            }
        }
    }

    /**
     * Delete the referenced files.
     *
     * @param attachmentFiles Attachments that were added as an attachment of the ticket and thus no longer need to be
     *        stored in the attachments puffer folder.
     */
    private void deleteReferencedFilesFromDirAttachmentsPuffer(final List<AttachedFile> attachmentFiles) {
        for (final AttachedFile att : attachmentFiles) {
            final File file = att.getFile();
            final File parentFile = file.getParentFile();
            // only remove the file if it is still in the attachments puffer folder
            if (parentFile != null && TempDirectory.ATTACHMENTS_PUFFER.endsWith(parentFile.toPath())) {
                // Any exception from deleting is logged and the loop goes on with the next file. A
                // false return from delete is ignored.
                try {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                } catch (Exception ex) {
                    AttachmentsServerPlugin.LOGGER.error(new HelpDeskServerException(ex,
                        HelpDeskErrorCodes.ATTACHMENT_FILE_ERROR));
                }
            }
        }
    }

    private LargeContent createAttachmentData(final AttachedFile attFile, String mailContent) {
        final File file = attFile.getFile();
        final LargeContent attachment = new LargeContent(new LargeContent.InputStreamProvider() {

            public long getSize() {
                // File.length gives 0 if the file no longer exists.
                return file.length();
            }

            @Override
            public InputStream getStream() {
                try {
                    // Each call opens a new stream that the reader must close.
                    return new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    AttachmentsServerPlugin.LOGGER.error((new HelpDeskServerException(e,
                        HelpDeskErrorCodes.ATTACHMENT_FILE_ERROR)));
                    // A missing file is logged and yields a null stream instead of throwing.
                    return null;
                }
            }
        });
        attachment.setName(file.getName());
        // File.lastModified gives 0 if the file no longer exists.
        attachment.setLastModified(file.lastModified());
        attachment.setContentType(getTypeOfAttachment(attFile, mailContent));
        return attachment;
    }

    /**
     * Determines whether the given file is an embedded image or a regular attachment, depending on whether the mail
     * content references it by its first Content-ID.
     *
     * @param anl The file to check.
     * @param mailContent The text-based mail content that may reference an embedded image via its Content-ID.
     * @return {@link AttachmentType#EmbeddedImage} if the Content-ID occurs in the given mail content, else {@link
     *         AttachmentType#Attachment}.
     */
    private AttachmentType getTypeOfAttachment(final AttachedFile anl, final String mailContent) {
        final String[] contentIdHeader = anl.getContentID();
        final boolean hasContentId = contentIdHeader != null && contentIdHeader.length > 0;
        if (hasContentId) {
            // Only the first Content-ID header is considered, and any others are ignored.
            final String contentId = contentIdHeader[0];
            if (doesReferenceWithContentIdOccurInMailContent(contentId, mailContent)) {
                return AttachmentType.EmbeddedImage;
            }
        }
        return AttachmentType.Attachment;
    }

    /**
     * Checks whether the given Content-ID occurs in the given mail content as a "src" attribute value.
     *
     * @param contentId The Content-ID.
     * @param mailContent The mail content.
     * @return <code>true</code> if the given Content-ID reference can be detected in the given mail content.
     */
    static boolean doesReferenceWithContentIdOccurInMailContent(String contentId, final String mailContent) {
        // A null or empty Content-ID never counts as referenced.
        if (contentId != null && !contentId.isEmpty()) {
            // strip the enclosing angle brackets of the Content-ID
            if (contentId.startsWith("<")) {
                // For example, "<img1@host>" becomes "img1@host" and is searched for as
                // src="cid:img1@host".
                contentId = contentId.substring(1);
            }
            if (contentId.endsWith(">")) {
                contentId = contentId.substring(0, contentId.length() - 1);
            }
            // The match is exact and case-sensitive and needs double quotes, so a single-quoted or
            // unquoted src is not detected. mailContent must not be null here.
            return mailContent.contains("src=\"cid:" + contentId + "\"");
        }
        return false;
    }
}
