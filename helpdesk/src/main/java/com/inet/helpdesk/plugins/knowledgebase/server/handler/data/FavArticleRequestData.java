/*
 * Request to mark or unmark an article as a favorite: articleId names the article and favorite
 * carries the flag, both read only through getters.
 */
package com.inet.helpdesk.plugins.knowledgebase.server.handler.data;

import com.inet.annotations.JsonData;

@JsonData
public class FavArticleRequestData
{
    private int articleId;

    private boolean favorite;

    @SuppressWarnings("unused")
    private FavArticleRequestData()
    {
    }

    public int getArticleId()
    {
        return articleId;
    }

    public boolean isFavorite()
    {
        return favorite;
    }
}
