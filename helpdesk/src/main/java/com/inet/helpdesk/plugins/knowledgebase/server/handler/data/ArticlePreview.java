/*
 * Carries the summary of one knowledge-base article for preview lists: id, title, a shortened
 * problem text, publish state, category, location, timestamps and the pinned and favorite flags.
 * The fields are set by one of four constructors and then only read through getters, except
 * problem, which generatePreviewText can overwrite. That method needs setArticleReference to be
 * called first. It turns the article's problem HTML, or its solution HTML when the problem is
 * empty, into single-line plain text of at most 200 characters.
 */
package com.inet.helpdesk.plugins.knowledgebase.server.handler.data;

import com.inet.annotations.JsonData;
import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.plugins.knowledgebase.api.Article;
import com.inet.helpdesk.plugins.knowledgebase.api.PublishState;

@JsonData
public class ArticlePreview
{
    /**
     * Character limit for the preview text built by generatePreviewText. The HTML conversion is
     * given twice this, 400, and the final text is cut back to it.
     */
    private static final int PREVIEW_MAX_PROBLEM_LENGTH = 200;

    private int articleId;
    private String problem;
    private String title;
    private PublishState publishState;
    private String category;
    private int categoryId;
    private String location;
    private long createdOn;
    private long lastModified;
    private boolean pinned;
    private boolean favorite;

    /**
     * Needed for JSON construction, as other data classes here note; no Java code shown calls it.
     */
    @SuppressWarnings("unused")
    private ArticlePreview()
    {
    }

    public ArticlePreview( int articleId,
                           String title,
                           String problem,
                           PublishState publishState,
                           String category,
                           int categoryId,
                           String location,
                           long createdOn,
                           long lastModified,
                           boolean pinned,
                           boolean favorite )
    {
        this.articleId = articleId;
        this.title = title;
        this.problem = problem;
        this.publishState = publishState;
        this.category = category;
        this.categoryId = categoryId;
        this.location = location;
        this.createdOn = createdOn;
        this.lastModified = lastModified;
        this.pinned = pinned;
        this.favorite = favorite;
    }

    /**
     * Same as the full constructor, with createdOn fixed at 0L.
     */
    public ArticlePreview( int articleId,
                           String title,
                           String problem,
                           PublishState publishState,
                           String category,
                           int categoryId,
                           String location,
                           long lastModified,
                           boolean pinned,
                           boolean favorite )
    {
        this( articleId, title, problem, publishState, category, categoryId, location, 0L, lastModified, pinned, favorite );
    }

    /**
     * Shorter form that leaves problem, publishState and location null and categoryId at 0. The
     * problem text can be filled in later by generatePreviewText.
     */
    public ArticlePreview( int articleId, String title, String category, long createdOn, long lastModified, boolean pinned, boolean favorite)
    {
        this.articleId = articleId;
        this.title = title;
        this.category = category;
        this.createdOn = createdOn;
        this.lastModified = lastModified;
        this.pinned = pinned;
        this.favorite = favorite;
    }

    /**
     * Delegates with createdOn set to 0L, like the ten-argument constructor.
     */
    public ArticlePreview( int articleId, String title, String category, long lastModified, boolean pinned, boolean favorite)
    {
        this( articleId, title, category, 0L, lastModified, pinned, favorite );
    }

    public int getArticleId()
    {
        return articleId;
    }

    public String getProblem()
    {
        return problem;
    }

    public String getTitle()
    {
        return title;
    }

    public PublishState getPublishState()
    {
        return publishState;
    }

    public String getCategory()
    {
        return category;
    }

    public int getCategoryId()
    {
        return categoryId;
    }

    public String getLocation()
    {
        return location;
    }

    public long getCreatedOn()
    {
        return createdOn;
    }

    public long getLastModified()
    {
        return lastModified;
    }

    public boolean isPinned()
    {
        return pinned;
    }

    public boolean isFavorite()
    {
        return favorite;
    }

    /**
     * Source article for generatePreviewText, set through setArticleReference. Being transient
     * keeps it out of Java serialization.
     */
    private transient Article articleReference;

    public void setArticleReference(Article articleReference)
    {
        this.articleReference = articleReference;
    }

    public void generatePreviewText()
    {
        if(articleReference == null)
        {
            // reference needed
            return;
        }
        String problem = "";

        String htmlProblem = articleReference.getProblem();
        // A null or empty problem field falls back to the article's solution HTML.
        if(htmlProblem == null || htmlProblem.isEmpty())
        {
            // use solution if no problem field is available
            htmlProblem = articleReference.getSolution();
        }

        // convert with twice the preview length as html limit, since tags also count
        problem = HtmlConverter.html2text(htmlProblem, PREVIEW_MAX_PROBLEM_LENGTH * 2).getContent();

        //remove line breaks
        problem = problem.replace("\r", "").replace("\n", " ").replace("  ", " ");
        // Example: 250 characters of text become the first 197 characters plus "...", exactly 200.
        // Text of 200 characters or fewer stays as it is.
        if(problem.length() > PREVIEW_MAX_PROBLEM_LENGTH)
        {
            problem = problem.substring(0, PREVIEW_MAX_PROBLEM_LENGTH - 3) + "...";
        }

        // Overwrites any problem text passed to a constructor.
        this.problem = problem;
    }

    @Override
    public String toString()
    {
        // Prints only the id, for example "Article #42", without the title.
        return "Article #" + articleId;
    }
}
