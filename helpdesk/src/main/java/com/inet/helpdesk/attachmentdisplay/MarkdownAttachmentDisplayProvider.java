/*
 * Shows Markdown attachments as HTML by reusing the plain-text provider to read and decode the
 * file, then converting the text to HTML. Links in the result open in a new window. Responsibility
 * is decided here alone, without the parent's list of types and extensions.
 */
package com.inet.helpdesk.attachmentdisplay;

import com.inet.helpdesk.core.TicketTextFunctions;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.lib.markdown.MarkDown2Html;

import java.util.List;
import java.util.Locale;

/**
 * Attachment preview for markdown
 */
public class MarkdownAttachmentDisplayProvider extends PlainTextAttachmentDisplayProvider {

    private static final List<String> EXTENSIONS = List.of("md", "markdown");

    private static final long MAX_FILE_LENGTH = 2097152; // 2 MB

    private static final List<String> MIME_TYPES = List.of(
            "text/x-markdown",
            "text/markdown");

    @Override
    public String getType() {
        return "htmltext";
    }

    @Override
    public String getSourceOrContent(String mimeType, AttachmentRow attachment) {
        // The parent returns an empty string when the file is missing or cannot be read, so the
        // conversion still runs and yields an empty page.
        String markdown = super.getSourceOrContent(mimeType, attachment);

        MarkDown2Html markDown2Html = new MarkDown2Html().blankTarget(true);

        String html = markDown2Html.convert(markdown);

        return TicketTextFunctions.getInlinedHtml(html, true);
    }

    @Override
    public boolean isResponsible(String mimeType, AttachmentRow attachment) {
        if (attachment.getFileLength() > MAX_FILE_LENGTH) {
            return false;
        }

        if (mimeType != null) {
            String normalizedMimeType = mimeType.toLowerCase(Locale.ROOT);
            // The MIME type is lower-cased first, so "Text/Markdown; charset=utf-8" matches
            // through the ';' prefix rule.
            if (MIME_TYPES.stream().anyMatch(type -> normalizedMimeType.equals(type) || normalizedMimeType.startsWith(type + ";"))) {
                return true;
            }
        }

        String fileName = attachment.getFileName();
        if (fileName == null) {
            return false;
        }

        String normalizedFileName = fileName.toLowerCase(Locale.ROOT);
        // Only ".md" and ".markdown" count; a ".txt" file is left to other providers even though
        // the parent would take it.
        return EXTENSIONS.stream().anyMatch(extension -> normalizedFileName.endsWith("." + extension));
    }

}
