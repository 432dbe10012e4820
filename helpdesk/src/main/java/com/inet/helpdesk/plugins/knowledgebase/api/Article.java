package com.inet.helpdesk.plugins.knowledgebase.api;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

import java.util.HashMap;
import java.util.List;

/**
 * Map implementation of the article entry to have an easy to use structure.
 * The keys should be taken from the names of the {@link com.inet.helpdesk.plugins.knowledgebase.api.Article.ArticleKeys}
 * enumartion.
 * When accessing an key the given dafault value will be return.
 */
@JsonData
public class Article extends HashMap<String, Object> {

    /**
     * Keys of the Model, they are used as an argument for Client-Server communication.
     */
    @InternalApi
    public enum ArticleKeys {
        /**
         * These constant names are the map keys, stored through name(). Renaming one changes the
         * key that is written and read, so entries under the old name are no longer found.
         */
        ARTICLE_ID,
        ARTICLE_PROBLEM,
        ARTICLE_SOLUTION,
        ARTICLE_TITLE,
        ARTICLE_PUBLISHSTATE,
        ARTICLE_CATEGORYID,
        ARTICLE_LOCATIONID,
        ARTICLE_LANGUAGEID,
        ARTICLE_LASTEDITORID,
        ARTICLE_LASTMODIFIED,
        ARTICLE_REFTICKETID,
        ARTICLE_PINNED,
        ARTICLE_ATTACHMENT,
        ARTICLE_CREATEDON
    }

    /**
     * The extra entry type id of a category of an article.
     */
    public static final int ARTICLE_CATEGORY_ID_ENTRY_TYPE = 4;

    /**
     * The extra entry type id of a language of an article.
     */
    public static final int ARTICLE_LANGUAGE_ID_ENTRY_TYPE = 18;

    /**
     * The extra entry type id of a publish state of an article.
     */
    public static final int ARTICLE_PUBLISH_STATE_ID_ENTRY_TYPE = 19;

    /**
     * Gets the article id. If there is no article id defined return -1.
     *
     * @return int, The article id.
     */
    public int getArticleId() {
        Object obj = this.get(ArticleKeys.ARTICLE_ID.name());
        // A missing id reads as -1, not 0. Any value under this key that is not an Integer throws
        // ClassCastException.
        return obj == null ? -1 : (Integer)obj;
    }

    /**
     * Sets the article id.
     *
     * @param articleId the article id to set
     */
    public void setArticleId( int articleId ) {
        // The int is autoboxed to Integer, which is the type the getter casts to.
        this.put( ArticleKeys.ARTICLE_ID.name(), articleId );
    }

    /**
     * Gets the problem of the article. If there is no problem defined return null.
     *
     * @return String, problem of the article.
     */
    public String getProblem() {
        return (String)this.get(ArticleKeys.ARTICLE_PROBLEM.name());
    }

    /**
     * Sets the problem of the article.
     *
     * @param problem the problem to set
     */
    public void setProblem( String problem ) {
        this.put( ArticleKeys.ARTICLE_PROBLEM.name(), problem );
    }

    /**
     * Gets the solution of the article. If there is no solution defined return null.
     *
     * @return String, solution of the article.
     */
    public String getSolution() {
        return (String)this.get(ArticleKeys.ARTICLE_SOLUTION.name());
    }

    /**
     * Sets the solution of the article.
     *
     * @param solution the solution to set
     */
    public void setSolution( String solution ) {
        this.put( ArticleKeys.ARTICLE_SOLUTION.name(), solution );
    }

    /**
     * Gets the title of the article. If there is no title defined return null.
     *
     * @return String, title of the article.
     */
    public String getTitle() {
        return (String)this.get(ArticleKeys.ARTICLE_TITLE.name());
    }

    /**
     * Sets the title of the article.
     *
     * @param title the title to set
     */
    public void setTitle( String title ) {
        this.put( ArticleKeys.ARTICLE_TITLE.name(), title );
    }

    /**
     * Gets the publish state of the article. If there is no publish state defined return {@link PublishState#INREVIEW}.
     *
     * @return {@link PublishState}, publish state of the article.
     */
    public PublishState getPublishState() {
        // The state is stored as the enum constant's name, not as the enum itself.
        String state = (String)this.get(ArticleKeys.ARTICLE_PUBLISHSTATE.name());
        // A missing value reads as INREVIEW. A name that matches no constant makes valueOf throw
        // IllegalArgumentException.
        return (state == null) ? PublishState.INREVIEW : PublishState.valueOf(state);
    }

    /**
     * Sets the publish state of the article.
     *
     * @param publishState the publish state to set
     */
    public void setPublishState( PublishState publishState ) {
        // A null state throws NullPointerException here and never reaches the map.
        this.put( ArticleKeys.ARTICLE_PUBLISHSTATE.name(), publishState.name() );
    }

    /**
     * Gets the category id of the article. If there is no category id defined return 0.
     *
     * @return int, category id of the article.
     */
    public int getCategoryId() {
        Object obj = this.get(ArticleKeys.ARTICLE_CATEGORYID.name());
        // Unlike the article id, a missing category id reads as 0.
        return obj == null ? 0 : (Integer)obj;
    }

    /**
     * Sets the category id of the article.
     *
     * @param categoryId the category to set
     */
    public void setCategoryId( int categoryId ) {
        this.put( ArticleKeys.ARTICLE_CATEGORYID.name(), categoryId );
    }

    /**
     * Gets the location id of the article. If there is no location id defined return 0.
     *
     * @return int, location id of the article.
     */
    public int getLocationId() {
        Object obj = this.get(ArticleKeys.ARTICLE_LOCATIONID.name());
        return obj == null ? 0 : (Integer)obj;
    }

    /**
     * Sets the location id of the article.
     *
     * @param locationId the location id to set
     */
    public void setLocationId( int locationId ) {
        this.put( ArticleKeys.ARTICLE_LOCATIONID.name(), locationId );
    }

    /**
     * Gets the language of the article. If there is no language defined return null.
     *
     * @return String, language of the article.
     */
    public String getLanguageId() {
        return (String)this.get(ArticleKeys.ARTICLE_LANGUAGEID.name());
    }

    /**
     * Sets the language id of the article.
     *
     * @param languageId the language id to set
     */
    public void setLanguageId( String languageId ) {
        this.put( ArticleKeys.ARTICLE_LANGUAGEID.name(), languageId );
    }

    /**
     * Gets the id of the last editor of the article. If there is no editor id defined return 0.
     *
     * @return int, last editor id of the article.
     */
    public int getLastEditorId() {
        Object obj = this.get(ArticleKeys.ARTICLE_LASTEDITORID.name());
        return obj == null ? 0 : (Integer)obj;
    }

    /**
     * Sets the id of the last editor of the article.
     *
     * @param lastEditorId user id of the last editor
     */
    public void setLastEditorId( int lastEditorId ) {
        this.put( ArticleKeys.ARTICLE_LASTEDITORID.name(), lastEditorId );
    }

    /**
     * Gets the last modification data in ms since 1.1.1970 . If there is no last modification data defined return 0.
     *
     * @return long, last modification data of the article.
     */
    public long getLastModified() {
        Object obj = this.get(ArticleKeys.ARTICLE_LASTMODIFIED.name());
        // The getter casts to Long, which the long setter produces by autoboxing. An Integer
        // stored under this key would throw ClassCastException.
        return obj == null ? 0 : (Long)obj;
    }

    /**
     * Sets the last modification data of the article.
     *
     * @param lastModified number of milliseconds since 1970 for the last modification data
     */
    public void setLastModified( long lastModified ) {
        this.put( ArticleKeys.ARTICLE_LASTMODIFIED.name(), lastModified );
    }

    /**
     * Gets the article creation data in ms since 1.1.1970 . If there is no creation data defined return 0.
     *
     * @return long, creation data of the article.
     */
    public long getCreatedOn() {
        Object obj = this.get(ArticleKeys.ARTICLE_CREATEDON.name());
        // A missing creation time reads as 0, the same as the last-modified default.
        return obj == null ? 0 : (Long)obj;
    }

    /**
     * Sets the article creation data of the article.
     *
     * @param createdOn number of milliseconds since 1970 for the creation data
     */
    public void setCreatedOn( long createdOn ) {
        this.put( ArticleKeys.ARTICLE_CREATEDON.name(), createdOn );
    }

    /**
     * Gets the pinned state of the article. If there is no pinned state defined return false.
     *
     * @return boolean, pinned state of the article.
     */
    public boolean isPinned() {
        // Only the exact string "t" counts as pinned. An empty string, null, a Boolean or any
        // other value reads as false.
        return "t".equals(this.get(ArticleKeys.ARTICLE_PINNED.name()));
    }

    /**
     * Sets the pinned state of the article.
     *
     * @param pinned the pin state to set for this article
     */
    public void setPinned( boolean pinned ) {
        // Unpinning stores an empty string and keeps the key in the map.
        this.put( ArticleKeys.ARTICLE_PINNED.name(), pinned ? "t" : "" );
    }

    /**
     * Gets the ticket id which is reference by this article. If there is no ticket id defined return -1.
     *
     * @return int, ticket id of the article.
     */
    public int getRefTicketId() {
        Object obj = this.get(ArticleKeys.ARTICLE_REFTICKETID.name());
        return obj == null ? -1 : (Integer)obj;
    }

    /**
     * Sets the ticket id of the article.
     *
     * @param refTicketId ticket id to reference from
     */
    public void setRefTicketId( int refTicketId ) {
        this.put( ArticleKeys.ARTICLE_REFTICKETID.name(), refTicketId );
    }

    /**
     * Gets the server paths of the attachments from this article. If there are no attachment defined return null.
     *
     * @return List, name of the attachments.
     */
    public List<String> getAttachment() {
        // The cast is unchecked. A list with non-String elements only fails when an element is
        // read as a String.
        return (List<String>)this.get(ArticleKeys.ARTICLE_ATTACHMENT.name());
    }

    /**
     * Sets the attachment names. The attachments must be saved on the server under the server path,
     * given in the list.
     *
     * @param attachmentName List of server paths for the attachments
     */
    public void setAttachment( List<String> attachmentName ) {
        // The list reference is stored, so later changes to the caller's list also show in the
        // article.
        this.put( ArticleKeys.ARTICLE_ATTACHMENT.name(), attachmentName );
    }
}
