package com.inet.helpdesk.plugins.ticketlist.server.attachmentdisplay;

import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentFilePathBuilder;
import com.inet.helpdesk.plugins.ticketlist.api.AttachmentDisplayProvider;

/**
 * Simple check if the mime type is 'application/pdf'.
 * If yes, the client will receive the direct url to access the attachment file.
 */
public class PDFAttachmentDisplayProvider implements AttachmentDisplayProvider
{
    /**
     * {@inheritDoc}
     */
    @Override
    public String getType()
    {
        return DISPLAYTYPE_PDF;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSourceOrContent( String mimeType, AttachmentRow attachment )
    {
        // The client gets a path to the file, which it loads in an embed tag or a pdf.js frame.
        return AttachmentFilePathBuilder.getRestfulPathForClient( attachment.getAttachmentKey() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isResponsible( String mimeType, AttachmentRow attachment )
    {
        // Accepts the bare type or the type with parameters. There is no file name fallback, so a
        // null mime type means false.
        return mimeType != null && (mimeType.equals( "application/pdf" ) || mimeType.startsWith( "application/pdf;" ));
    }
}
