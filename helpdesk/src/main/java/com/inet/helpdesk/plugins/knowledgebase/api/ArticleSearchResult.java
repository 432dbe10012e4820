package com.inet.helpdesk.plugins.knowledgebase.api;

import com.inet.annotations.InternalApi;
import com.inet.config.structure.model.LocalizedKey;

import java.util.List;

/**
 * Model for results of a article search.
 *
 */
@InternalApi
public class ArticleSearchResult {

    private List<Article> articles;

    private List<Category> categories;

    private List<LocalizedKey> languages;

    /**
     * Both initial values are always overwritten by the constructor.
     */
    private int draftCount = 0;

    private boolean hasMoreEntries = false;

    /**
     * Creates new Search result.
     *
     * @param articles list of matching articles
     * @param categories list of categories for articles
     * @param languages list of all languages, used by the articles
     * @param draftCount the number of draft articles where the calling user is the last editor
     * @param hasMoreEntries true if there are more articles then in <code>articles</code>
     */
    public ArticleSearchResult( List<Article> articles, List<Category> categories, List<LocalizedKey> languages, int draftCount, boolean hasMoreEntries ) {
        // All three lists are stored as given, without copying or null checks. The getters return
        // these same references.
        this.articles = articles;
        this.categories = categories;
        this.languages = languages;
        this.draftCount = draftCount;
        // This signals that articles is only one page of the matches, for example when the limit
        // cuts the result off.
        this.hasMoreEntries = hasMoreEntries;
    }

    /**
     * @return list of found articles
     */
    public List<Article> getArticles() {
        return articles;
    }

    /**
     * @return list of categories used by the articles
     */
    public List<Category> getCategories() {
        return categories;
    }

    /**
     * @return list of languages used by the articles
     */
    public List<LocalizedKey> getLanguages() {
        return languages;
    }

    /**
     * @return the number of draft articles where the calling user is the last editor
     */
    public int getDraftCount() {
        return draftCount;
    }

    /**
     * @return <code>true</code> when there are more found articles found then returned in {@link #getArticles()}
     */
    public boolean isHasMoreEntries() {
        return hasMoreEntries;
    }

}
