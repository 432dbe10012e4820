package com.inet.helpdesk.plugins.attachments.server.handler;

import com.inet.annotations.JsonData;

/**
 * Request of an {@link AttachmentEditContentHandler} call containing the path of the attachment.
 */
@JsonData
public class AttachmentEditContentRequest
{

    /**
     * May be null; the handler then reports the attachment as not found. Any query part of the
     * path is ignored.
     */
    private String attachmentPath;

    private AttachmentEditContentRequest()
    {
        // instantiation only by json
    }

    /**
     * @return the {@link #attachmentPath}
     */
    public String getAttachmentPath()
    {
        return attachmentPath;
    }

}
