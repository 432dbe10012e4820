/*
 * Four flags, set once by the public constructor and never changed afterwards. They tell whether
 * the user may view articles, view supporter articles, view location articles and edit articles.
 * There are no getters.
 */
package com.inet.helpdesk.plugins.knowledgebase.server.handler.data;

import com.inet.annotations.JsonData;

/**
 * Knowledge base permissions of the acting user
 */
@JsonData
public class KnowledgeBasePermissions
{
    private boolean canViewArticles;
    private boolean canViewSupporterArticles;
    private boolean canViewLocationArticles;
    private boolean canEditArticles;

    @SuppressWarnings("unused")
    private KnowledgeBasePermissions()
    {
    }

    public KnowledgeBasePermissions( boolean canViewArticles,
                                     boolean canViewSupporterArticles,
                                     boolean canViewLocationArticles,
                                     boolean canEditArtices)
    {
        this.canViewArticles = canViewArticles;
        this.canViewSupporterArticles = canViewSupporterArticles;
        this.canViewLocationArticles = canViewLocationArticles;
        // The fourth parameter, canEditArtices, sets canEditArticles.
        this.canEditArticles = canEditArtices;
    }
}
