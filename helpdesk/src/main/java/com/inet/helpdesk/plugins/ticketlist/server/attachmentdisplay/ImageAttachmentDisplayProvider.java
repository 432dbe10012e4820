package com.inet.helpdesk.plugins.ticketlist.server.attachmentdisplay;

import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentFilePathBuilder;
import com.inet.helpdesk.plugins.ticketlist.api.AttachmentDisplayProvider;

/**
 * Simple check if the mime type starts with 'image'.
 * If yes, the client will receive the direct url to access the attachment file.
 */
public class ImageAttachmentDisplayProvider implements AttachmentDisplayProvider
{
    /**
     * {@inheritDoc}
     */
    @Override
    public String getType()
    {
        return DISPLAYTYPE_IMAGE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSourceOrContent( String mimeType, AttachmentRow attachment )
    {
        // The client gets a path to load the file, not the file content.
        return AttachmentFilePathBuilder.getRestfulPathForClient( attachment.getAttachmentKey() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isResponsible( String mimeType, AttachmentRow attachment )
    {
        // Any image subtype matches. The file name is never checked, so a null mime type means
        // false.
        return mimeType != null && mimeType.startsWith( "image/" );
    }
}
