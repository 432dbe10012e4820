package com.inet.helpdesk.plugins.knowledgebase.server.handler.data;

import com.inet.annotations.JsonData;

@JsonData
public class LoadArticleDetailsRequestData
{

    /**
     * Reads as 0 when the request omits the ID.
     */
    private int articleId;

    /**
     * For the JSON construction
     */
    @SuppressWarnings("unused")
    private LoadArticleDetailsRequestData()
    {
    }

    /**
     * @return the identifier of the article to load details from
     */
    public int getArticleId()
    {
        return articleId;
    }

}
