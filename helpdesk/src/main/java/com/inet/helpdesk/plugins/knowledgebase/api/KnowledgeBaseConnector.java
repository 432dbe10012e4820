package com.inet.helpdesk.plugins.knowledgebase.api;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.search.FuzzySearch;
import com.inet.search.SuggestedValue;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.index.IndexerStatus;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * To provide method to communicate with the KnowledgeBase Plugin.
 */
@InternalApi
public interface KnowledgeBaseConnector {

    /**
     * Returns all articles for the front page.
     *
     * @param calledBy the user which calls this method
     * @param favOfUser the user id for whom the favorite articles should be marked
     * @param languageId the id of the language to return articles
     * @param returnvalues the limit of articles
     * @param offset the start index of articles
     * @return the articles for the frontpage
     * @throws ServerDataException
     */
    ArticleSearchResult getFrontArticles(UserAccount calledBy, int favOfUser, String languageId, int returnvalues, int offset ) throws ServerDataException;

    /**
     * Gets a list of suggested values for the input of the knowledgebase search bar.
     *
     * @param userInput Input from user
     * @return the suggested values for the user input
     */
    List<SuggestedValue> getSuggestedValues(String userInput);

    /**
     * Returns all articles for which a search key is contained in one of the searched columns
     *
     * @param calledBy the user which calls this method
     * @param searchKey the search key to match for
     * @param languageId the id of the language to return articles
     * @param returnvalues the limit of articles
     * @param offset the start index of articles
     * @param sortNumber the sort number to sort the returning articles
     * @return the matching articles
     * @throws ServerDataException
     */
    ArticleSearchResult searchArticles( UserAccount calledBy, String searchKey, String languageId, int offset, String sortNumber, int returnvalues ) throws ServerDataException;

    /**
     * Method to get the ids of the articles which a given user has marked as favorite
     *
     */
    Set<Integer> getFavoriteArticleIds( int userId ) throws ServerDataException;

    /**
     * Method to get all deleted categories
     *
     */
    ArrayList<Category> getAllDeletedCategories(UserAccount calledBy, Set<Integer> existingCategories) throws ServerDataException;

    /**
     * Method to get a list of categories in a given hierarchie
     *
     * @param calledBy the user which calls this method
     * @param articleCategories
     * @param parentId
     * @return List of article categories
     * @throws ServerDataException
     */
    List<Category> getArticleCategories(UserAccount calledBy, Set<Integer> articleCategories, int parentId) throws ServerDataException;

    /**
     * Method to get the feedback for a given article
     *
     * @param articleId
     * @param userId
     * @return the feedback of the article, including the votes of the given user
     */
    Feedback getFeedback( int articleId, int userId ) throws ServerDataException;

    /**
     * Method to get an article
     *
     * @param articleId
     * @return the article with the given id
     * @throws ServerDataException
     */
    Article getArticle( int articleId ) throws ServerDataException;

    /**
     * Method to save the feedback given by a user
     *
     * @param articleId
     * @param up
     * @param userId
     * @throws ServerDataException
     */
    void saveFeedback( int articleId, boolean up, int userId ) throws ServerDataException;

    /**
     * Method to save the pin state of an article
     *
     * @param articleId
     * @param pinned
     * @throws ServerDataException
     */
    void savePinState(int articleId, boolean pinned) throws ServerDataException;

    /**
     * Method to save the favorite of an article
     *
     * @param articleId
     * @param faved
     * @param userId
     * @throws ServerDataException
     */
    void saveFavState( int articleId, boolean faved, int userId ) throws ServerDataException;

    /**
     * Delete Article from KnowledgeBase.
     *
     * @param articleId the article id
     * @throws ServerDataException
     */
    void deleteArticle( int articleId ) throws ServerDataException;

    /**
     * Add an article in KnowledgeBase.
     *
     * @param article Article which is added to knowledge base
     * @throws ServerDataException
     */
    int createArticle( Article article ) throws ServerDataException;

    /**
     * Method to update an article in KnowledgeBase.
     *
     * @param article Article which is updated in knowledge base
     * @throws ServerDataException
     */
    public void updateArticle( Article article ) throws ServerDataException;

    /**
     * The indexer for the KnowledgeBase this indexer maans the indexing of the tickets and not the cache
     *
     * @return the {@link KnowledgeBaseIndexer}
     */
    KnowledgeBaseIndexer getIndexer();

    /**
     * Method to get a list of articles using a given location
     *
     * @param locations a list of locations which may be used in articles
     * @return a list of all articles using the given location
     * @throws ServerDataException
     */
    List<Integer> getArticlesUsingLocation(List<LocationVO> locations) throws ServerDataException;

    /**
     * Method to get a list of article locations
     *
     * @return a list of all article locations
     */
    ArrayList<Integer> getArticleLocations() throws ServerDataException;

    /**
     * Create a new FuzzySearch for KnowledgeBase with the given keys
     *
     * @param suggestedKeys The keys which should be searched in fuzzy
     * @return FuzzySearch for KnowledgeBase
     */
    FuzzySearch<Integer> createFuzzySearch( Article.ArticleKeys...suggestedKeys );

    /**
     * Update the cache of the knowledge base for the given index
     *
     * @param articleId the id of the article to refresh
     * @throws ServerDataException
     */
    void updateArticleCacheAndIndex( int articleId ) throws ServerDataException;

    /**
     * Get the search engine for knode base entries.
     *
     * @return the serach engine
     */
    @Nonnull
    IndexSearchEngine<Integer> getSearchEngine();

    /**
     * The settings for a KnowledgeBase Indexer.
     *
     */
    interface KnowledgeBaseIndexer {

        /**
         * ReIndex all articles.
         */
        void reIndex();

        /**
         * The number of documents which are indexed.
         *
         * @return int document count
         */
        int getIndexCount();

        /**
         * Falls the KnowledgeBase indexer is still running.
         *
         * @return boolean
         */
        boolean isRunning();

        /**
         * Return the status of the indexer for the KnowledgeBase.
         *
         * @return {@link IndexerStatus}
         */
        IndexerStatus getIndexerStatus();
    }
}
