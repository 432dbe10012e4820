/*
 * Request carrying only the id of the article to delete, with no constructor or setter of its own.
 */
package com.inet.helpdesk.plugins.knowledgebase.server.handler.data;

import com.inet.annotations.JsonData;

@JsonData
public class DeleteArticleRequestData
{
    private int articleId;

    public int getArticleId()
    {
        return articleId;
    }

}
