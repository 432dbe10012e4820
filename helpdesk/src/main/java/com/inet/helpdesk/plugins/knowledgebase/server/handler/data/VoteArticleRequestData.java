/*
 * Request to vote on an article: articleId names the article and upVote is true for an up vote.
 * Both are read only through getters.
 */
package com.inet.helpdesk.plugins.knowledgebase.server.handler.data;

import com.inet.annotations.JsonData;

@JsonData
public class VoteArticleRequestData
{
    private int articleId;

    private boolean upVote;

    @SuppressWarnings("unused")
    private VoteArticleRequestData()
    {
    }

    public int getArticleId()
    {
        return articleId;
    }

    public boolean isUpVote()
    {
        return upVote;
    }
}
