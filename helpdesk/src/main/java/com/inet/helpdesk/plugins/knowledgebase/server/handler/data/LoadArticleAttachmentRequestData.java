/*
 * Request for an article's attachments, giving the article id, the ContextType it is viewed in and
 * the showEmbedded flag. It declares no constructor, so the implicit public default constructor is
 * used.
 */
package com.inet.helpdesk.plugins.knowledgebase.server.handler.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.shared.model.general.ContextType;

@JsonData
public class LoadArticleAttachmentRequestData
{
    private int articleId;
    private ContextType contextType;
    private boolean showEmbedded;


    public int getArticleId()
    {
        return articleId;
    }

    public ContextType getContextType()
    {
        return contextType;
    }

    public boolean isShowEmbedded()
    {
        return showEmbedded;
    }
}
