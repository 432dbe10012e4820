/*
 * Response carrying the attachment descriptions for an article, using the attachments plugin's
 * AttachmentDescription type. The list stays null until setAttachments is called.
 */
package com.inet.helpdesk.plugins.knowledgebase.server.handler.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;

import java.util.ArrayList;

@JsonData
public class LoadArticleAttachmentResponseData
{
    private ArrayList<AttachmentDescription> attachments;


    public void setAttachments(ArrayList<AttachmentDescription> attachments)
    {
        this.attachments = attachments;
    }

    public ArrayList<AttachmentDescription> getAttachments()
    {
        return attachments;
    }
}
