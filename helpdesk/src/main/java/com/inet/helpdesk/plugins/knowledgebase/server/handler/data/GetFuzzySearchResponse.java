/*
 * Response wrapping the ArticlePreview results of a fuzzy search. The list is stored by reference
 * as passed to the constructor, so later changes to that list show through getArticles.
 */
package com.inet.helpdesk.plugins.knowledgebase.server.handler.data;

import com.inet.annotations.JsonData;

import java.util.List;

@JsonData
public class GetFuzzySearchResponse
{
    private List<ArticlePreview> articles;

    @SuppressWarnings("unused")
    private GetFuzzySearchResponse()
    {
    }

    /**
     * Second constructor
     *
     * @param articles to send
     */
    public GetFuzzySearchResponse( List<ArticlePreview> articles )
    {
        this.articles = articles;
    }

    /**
     * @return articles
     */
    public List<ArticlePreview> getArticles()
    {
        return articles;
    }
}
