/*
 * Response returning the id of the article that was created or updated, set through the public
 * constructor; the private no-argument constructor serves JSON construction.
 */
package com.inet.helpdesk.plugins.knowledgebase.server.handler.data;

import com.inet.annotations.JsonData;

@JsonData
public class CreateOrUpdateArticleResponseData
{

    private int articleId;

    @SuppressWarnings("unused")
    private CreateOrUpdateArticleResponseData()
    {
    }

    public CreateOrUpdateArticleResponseData(int articleId)
    {
        this.articleId = articleId;
    }

    public int getArticleId()
    {
        return articleId;
    }
}
