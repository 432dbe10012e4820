/*
 * Request for article previews carrying categoryId, searchTerm, searchID and language. All four
 * are only read through getters, and the private constructor serves JSON construction.
 */
package com.inet.helpdesk.plugins.knowledgebase.server.handler.data;

import com.inet.annotations.JsonData;

@JsonData
public class LoadArticlePreviewsRequestData
{

    private int categoryId;
    private String searchTerm;
    private String searchID;
    private String language;

    @SuppressWarnings("unused")
    private LoadArticlePreviewsRequestData()
    {
    }

    public int getCategoryId()
    {
        return categoryId;
    }

    public String getSearchTerm()
    {
        return searchTerm;
    }

    public String getSearchID()
    {
        return searchID;
    }

    public String getLanguage()
    {
        return language;
    }
}
