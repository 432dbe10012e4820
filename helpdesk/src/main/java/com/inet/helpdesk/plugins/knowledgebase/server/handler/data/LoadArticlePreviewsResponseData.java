/*
 * Response for a preview listing. It bundles the ArticlePreview list with the category list, the
 * available languages as LocalizedKey values, a languageDataId, a draft count, the display name of
 * the in-review tag and a hasMoreEntries flag. Everything is set at once by the public constructor
 * and never changed afterwards. Six of the seven fields have getters; hasMoreEntries has none.
 */
package com.inet.helpdesk.plugins.knowledgebase.server.handler.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.plugins.knowledgebase.api.Category;

import java.util.List;

@JsonData
public class LoadArticlePreviewsResponseData
{

    private List<ArticlePreview> articlePreviews;
    private List<Category> articleCategories;
    private List<LocalizedKey> articleLanguages;
    private int languageDataId;
    private int articleDraftCount;
    private String inReviewTagDisplayName;
    private boolean hasMoreEntries;

    @SuppressWarnings("unused")
    private LoadArticlePreviewsResponseData()
    {
    }

    public LoadArticlePreviewsResponseData( List<ArticlePreview> articlePreviews,
                                            List<Category> articleCategories,
                                            List<LocalizedKey> articleLanguages,
                                            int languageDataId,
                                            int articleDraftCount,
                                            String inReviewTagDisplayName,
                                            boolean hasMoreEntries)
    {
        // The three lists are stored by reference, not copied, so a caller that changes them after
        // construction also changes this response.
        this.articlePreviews = articlePreviews;
        this.articleCategories = articleCategories;
        this.articleLanguages = articleLanguages;
        this.languageDataId = languageDataId;
        this.articleDraftCount = articleDraftCount;
        this.inReviewTagDisplayName = inReviewTagDisplayName;
        this.hasMoreEntries = hasMoreEntries;
    }

    public List<ArticlePreview> getArticlePreviews()
    {
        return articlePreviews;
    }

    public List<Category> getArticleCategories()
    {
        return articleCategories;
    }

    public List<LocalizedKey> getArticleLanguages()
    {
        return articleLanguages;
    }

    public int getLanguageDataId()
    {
        return languageDataId;
    }

    public int getArticleDraftCount() {
        return articleDraftCount;
    }

    public String getInReviewTagDisplayName() {
        return inReviewTagDisplayName;
    }
}
