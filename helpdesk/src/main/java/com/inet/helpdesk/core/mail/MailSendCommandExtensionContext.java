package com.inet.helpdesk.core.mail;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The content of a mail that a client sends with the mail send command, which the
 * {@link MailSendCommandExtension}s may change: the text, the attachments and the ticket of the attachments.
 */
public class MailSendCommandExtensionContext
{
    private String       content;

    private String       contentWithReplacedImageReferences;

    private List<String> attachmentPaths        = new ArrayList<>();

    private List<String> attachmentFileNames    = new ArrayList<>();

    private List<Date>   attachmentLastmodifies = new ArrayList<>();

    private int          attAufID;

    /** @return the text of the mail */
    public String getContent()
    {
        return content;
    }

    /** @param content the text of the mail */
    public void setContent( String content )
    {
        this.content = content;
    }

    /** @return the text of the mail with the image references replaced for sending */
    public String getContentWithReplacedImageReferences()
    {
        return contentWithReplacedImageReferences;
    }

    /** @param content the text of the mail with the image references replaced for sending */
    public void setContentWithReplacedImageReferences( String content )
    {
        this.contentWithReplacedImageReferences = content;
    }

    /** @return the paths of the attachments */
    public List<String> getAttachmentPaths()
    {
        return attachmentPaths;
    }

    /** @param attachmentPaths the paths of the attachments */
    public void setAttachmentPaths( List<String> attachmentPaths )
    {
        this.attachmentPaths = attachmentPaths;
    }

    /** @return the file names of the attachments */
    public List<String> getAttachmentFileNames()
    {
        return attachmentFileNames;
    }

    /** @param attachmentFileNames the file names of the attachments */
    public void setAttachmentFileNames( List<String> attachmentFileNames )
    {
        this.attachmentFileNames = attachmentFileNames;
    }

    /** @return the last modification dates of the attachments */
    public List<Date> getAttachmentLastmodifies()
    {
        return attachmentLastmodifies;
    }

    /** @param attachmentLastmodifies the last modification dates of the attachments */
    public void setAttachmentLastmodifies( List<Date> attachmentLastmodifies )
    {
        this.attachmentLastmodifies = attachmentLastmodifies;
    }

    /** @return the ID of the ticket that holds the attachments */
    public int getAttAufID()
    {
        return attAufID;
    }

    /** @param attAufID the ID of the ticket that holds the attachments */
    public void setAttAufID( int attAufID )
    {
        this.attAufID = attAufID;
    }
}
