package com.inet.helpdesk.plugins.knowledgebase.server.handler.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.knowledgebase.api.Category;
import com.inet.helpdesk.plugins.knowledgebase.api.Feedback;
import com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseAttachment;
import com.inet.helpdesk.plugins.knowledgebase.api.PublishState;
import com.inet.helpdesk.plugins.knowledgebase.server.Location;
import java.util.List;

/**
 * The details of a knowledge base article as the client shows them.
 */
@JsonData
public class ArticleDetails {

    private int articleId;
    private String title;
    private String problem;
    private String solution;
    private PublishState publishState;
    private String languageId;
    private int refTicketId;
    private String refTicketSubject;
    private Location location;
    private Category category;
    private String lastEditor;
    private long createdOn;
    private long lastModified;
    private Feedback feedBack;
    private boolean pinned;
    private boolean favorite;
    private List<KnowledgeBaseAttachment> attachments;

    /**
     * @param articleId the id of the article
     */
    public void setArticleId( int articleId ) {
        this.articleId = articleId;
    }

    /**
     * @param title the title
     */
    public void setTitle( String title ) {
        this.title = title;
    }

    /**
     * @param problem the problem text
     */
    public void setProblem( String problem ) {
        this.problem = problem;
    }

    /**
     * @param solution the solution text
     */
    public void setSolution( String solution ) {
        this.solution = solution;
    }

    /**
     * @param publishState the publish state
     */
    public void setPublishState( PublishState publishState ) {
        this.publishState = publishState;
    }

    /**
     * @param languageId the language
     */
    public void setLanguageId( String languageId ) {
        this.languageId = languageId;
    }

    /**
     * @param refTicketId the id of the ticket the article refers to
     */
    public void setRefTicketId( int refTicketId ) {
        this.refTicketId = refTicketId;
    }

    /**
     * @param refTicketSubject the subject of the ticket the article refers to
     */
    public void setRefTicketSubject( String refTicketSubject ) {
        this.refTicketSubject = refTicketSubject;
    }

    /**
     * @param location the location
     */
    public void setLocation( Location location ) {
        this.location = location;
    }

    /**
     * @param category the category
     */
    public void setCategory( Category category ) {
        this.category = category;
    }

    /**
     * @param lastEditor the name of the last editor
     */
    public void setLastEditor( String lastEditor ) {
        this.lastEditor = lastEditor;
    }

    /**
     * @param createdOn the time of creation, in milliseconds
     */
    public void setCreatedOn( long createdOn ) {
        this.createdOn = createdOn;
    }

    /**
     * @param lastModified the time of the last change, in milliseconds
     */
    public void setLastModified( long lastModified ) {
        this.lastModified = lastModified;
    }

    /**
     * @param feedBack the feedback
     */
    public void setFeedBack( Feedback feedBack ) {
        this.feedBack = feedBack;
    }

    /**
     * @param pinned whether the article is pinned
     */
    public void setPinned( boolean pinned ) {
        this.pinned = pinned;
    }

    /**
     * @param favorite whether the article is a favorite of the user
     */
    public void setFavorite( boolean favorite ) {
        this.favorite = favorite;
    }

    /**
     * @param attachments the attachments
     */
    public void setAttachments( List<KnowledgeBaseAttachment> attachments ) {
        this.attachments = attachments;
    }
}
