/*
 * Request to create or update an article, carrying articleId, a string-to-string map of field
 * values, uploaded attachment descriptions, and lists of knowledge-base attachments that were
 * copied or deleted. The class declares no constructor or setters, so each field stays null or 0
 * unless it is filled from outside. Readers of the getters must allow for null lists and arrays.
 */
package com.inet.helpdesk.plugins.knowledgebase.server.handler.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseAttachment;
import com.inet.http.upload.AttachmentDescription;

import java.util.HashMap;
import java.util.List;

@JsonData
public class CreateOrUpdateArticleRequestData
{

    private int articleId;

    private HashMap<String, String> data;

    /**
     * This AttachmentDescription is the com.inet.http.upload type, not the attachments-plugin type
     * of the same simple name used by LoadArticleAttachmentResponseData.
     */
    private AttachmentDescription[] attachments;

    private List<KnowledgeBaseAttachment> attachmentsCopied;

    private List<KnowledgeBaseAttachment> attachmentsDeleted;

    public AttachmentDescription[] getAttachments()
    {
        return attachments;
    }

    public List<KnowledgeBaseAttachment> getAttachmentsCopied()
    {
        return attachmentsCopied;
    }

    public List<KnowledgeBaseAttachment> getAttachmentsDeleted()
    {
        return attachmentsDeleted;
    }

    public int getArticleId()
    {
        return articleId;
    }

    public HashMap<String, String> getData()
    {
        return data;
    }
}
