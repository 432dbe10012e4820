/*
 * Makes PDF attachments previewable by giving the client a REST path to the stored file. The type
 * "pdf" tells the client which viewer to use.
 */
package com.inet.helpdesk.attachmentdisplay;

import com.inet.helpdesk.core.attachmentdisplay.AttachmentDisplayProvider;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentFilePathBuilder;

/**
 * Attachment preview for PDF files. 
 *
 */
public class PDFAttachmentDisplayProvider implements AttachmentDisplayProvider {

    @Override
    public String getType() {
        return "pdf";
    }

    @Override
    public String getSourceOrContent(String mimeType, AttachmentRow attachment) {
        return AttachmentFilePathBuilder.getRestfulPathForClient(attachment.getAttachmentKey());
    }

    @Override
    public boolean isResponsible(String mimeType, AttachmentRow attachment) {
        // The match is either the exact type or the type followed by ';' and parameters, so
        // "application/pdf; name=x" qualifies. The comparison is case-sensitive.
        return mimeType != null && (mimeType.equals("application/pdf") || mimeType.startsWith("application/pdf;"));
    }
}
