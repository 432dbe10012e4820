/*
 * Request to pin or unpin an article: articleId names the article and pinned carries the flag,
 * both read only through getters.
 */
package com.inet.helpdesk.plugins.knowledgebase.server.handler.data;

import com.inet.annotations.JsonData;

@JsonData
public class PinArticleRequestData
{
    private int articleId;

    private boolean pinned;

    @SuppressWarnings("unused")
    private PinArticleRequestData()
    {
    }

    public int getArticleId()
    {
        return articleId;
    }

    public boolean isPinned()
    {
        return pinned;
    }
}
