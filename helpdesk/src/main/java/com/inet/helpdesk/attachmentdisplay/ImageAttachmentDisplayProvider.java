/*
 * Makes image attachments previewable by giving the client a REST path to the stored file rather
 * than its bytes. The type "image" tells the client how to show that path.
 */
package com.inet.helpdesk.attachmentdisplay;

import com.inet.helpdesk.core.attachmentdisplay.AttachmentDisplayProvider;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentFilePathBuilder;

/**
 * Attachment preview for images like PNG, JPG etc.
 *
 */
public class ImageAttachmentDisplayProvider implements AttachmentDisplayProvider {

    @Override
    public String getType() {
        return "image";
    }

    @Override
    public String getSourceOrContent(String mimeType, AttachmentRow attachment) {
        return AttachmentFilePathBuilder.getRestfulPathForClient(attachment.getAttachmentKey());
    }

    @Override
    public boolean isResponsible(String mimeType, AttachmentRow attachment) {
        // The check is a prefix test, so any subtype such as image/png or image/svg+xml qualifies,
        // while a null type never does.
        return mimeType != null && mimeType.startsWith("image/");
    }
}
