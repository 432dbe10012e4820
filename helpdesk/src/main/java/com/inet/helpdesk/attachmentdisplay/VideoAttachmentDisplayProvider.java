/*
 * Offers video and audio attachments for display as a media source. getSourceOrContent returns a
 * client REST path built from the attachment key without reading the file, and isResponsible
 * accepts a fixed set of MIME types or, failing that, file extensions.
 */
package com.inet.helpdesk.attachmentdisplay;

import com.inet.helpdesk.core.attachmentdisplay.AttachmentDisplayProvider;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentFilePathBuilder;

public class VideoAttachmentDisplayProvider implements AttachmentDisplayProvider {

    @Override
    public String getType() {
        return "video";
    }

    @Override
    public String getSourceOrContent(String mimeType, AttachmentRow attachment) {
        return AttachmentFilePathBuilder.getRestfulPathForClient(attachment.getAttachmentKey());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isResponsible(String mimeType, AttachmentRow attachment) {
        // MIME types must match exactly, so a value with parameters such as "video/mp4; codecs=…"
        // is rejected here; such a file can still be accepted by its file name.
        if (mimeType != null && (mimeType.equals("video/mp4")
                || mimeType.equals("video/webm")
                || mimeType.equals("video/ogg")
                || mimeType.equals("audio/wav")
                || mimeType.equals("audio/mpeg")
                || mimeType.equals("audio/mp3"))) {
            return true;
        }
        String fileName = attachment.getFileName();
        if(fileName!=null) {
            String fileNameLowerCase = fileName.toLowerCase();
            // The extension check ignores case, so "CLIP.MP4" is accepted; it also accepts ".ogv",
            // which has no matching MIME type in the list above.
            if (fileNameLowerCase.endsWith(".mp4")
                    || fileNameLowerCase.endsWith(".webm")
                    || fileNameLowerCase.endsWith(".ogg")
                    || fileNameLowerCase.endsWith(".ogv")
                    || fileNameLowerCase.endsWith(".wav")
                    || fileNameLowerCase.endsWith(".mp3")) {
                return true;
            }
        }
        return false;
    }

}
