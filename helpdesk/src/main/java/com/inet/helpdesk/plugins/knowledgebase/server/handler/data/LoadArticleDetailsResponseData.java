package com.inet.helpdesk.plugins.knowledgebase.server.handler.data;

import com.inet.annotations.JsonData;

/**
 * The response from the load details request
 */
@JsonData
public class LoadArticleDetailsResponseData
{

    /**
     * Stored exactly as passed to the constructor, null included. It is null after JSON
     * construction if absent.
     */
    private ArticleDetails articleDetails;

    /**
     * For the JSON construction
     */
    @SuppressWarnings("unused")
    private LoadArticleDetailsResponseData()
    {
    }

    /**
     * @param articleDetails the details of the requested article
     */
    public LoadArticleDetailsResponseData( ArticleDetails articleDetails )
    {
        this.articleDetails = articleDetails;
    }

    /**
     * @return the details of the requested article
     */
    public ArticleDetails getArticleDetails()
    {
        return articleDetails;
    }

}
