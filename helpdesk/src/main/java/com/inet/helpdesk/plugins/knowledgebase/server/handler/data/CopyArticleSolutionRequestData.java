/*
 * Request holding just the id of the article whose solution is to be copied; no public constructor
 * or setter sets it.
 */
package com.inet.helpdesk.plugins.knowledgebase.server.handler.data;

import com.inet.annotations.JsonData;

@JsonData
public class CopyArticleSolutionRequestData
{

    private int articleId;

    @SuppressWarnings("unused")
    private CopyArticleSolutionRequestData()
    {
    }

    public int getArticleId()
    {
        return articleId;
    }
}
