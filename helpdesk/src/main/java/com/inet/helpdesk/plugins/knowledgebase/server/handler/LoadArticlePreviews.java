/*
 * Serves the client's request for a list of knowledge base article previews, either as search hits
 * or as the front articles of a category. If the search term has any non-whitespace character, the
 * connector runs a search; otherwise it loads front articles for the requested category and
 * language. Each loaded article becomes an ArticlePreview with a readable category name, a
 * location name and a favorite flag. The previews go back together with the result's categories,
 * languages, draft count, an in-review filter string and the more-entries flag.
 */
package com.inet.helpdesk.plugins.knowledgebase.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.plugins.knowledgebase.KnowledgeBaseServerPlugin;
import com.inet.helpdesk.plugins.knowledgebase.api.Article;
import com.inet.helpdesk.plugins.knowledgebase.api.ArticleSearchResult;
import com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseConnector;
import com.inet.helpdesk.plugins.knowledgebase.server.handler.data.ArticlePreview;
import com.inet.helpdesk.plugins.knowledgebase.server.handler.data.LoadArticlePreviewsRequestData;
import com.inet.helpdesk.plugins.knowledgebase.server.handler.data.LoadArticlePreviewsResponseData;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Load all relevant articles in a category
 */
public class LoadArticlePreviews extends AbstractKnowledgeBaseHandler<LoadArticlePreviewsRequestData, LoadArticlePreviewsResponseData>
{

    @Override
    public String getMethodName()
    {
        return "web_knowledgebase_loadarticlepreviews";
    }

    @Override
    protected LoadArticlePreviewsResponseData handleRequest( HttpServletRequest request, HttpServletResponse response, LoadArticlePreviewsRequestData input, UserAccount currentUser ) throws ClientMessageException, ServerDataException
    {
        // The connector is looked up again on every request through the plugin manager rather than
        // held in a field.
        KnowledgeBaseConnector knowledgeBaseConnector = ServerPluginManager.getInstance().getSingleInstance( KnowledgeBaseConnector.class );

        // determine the locations
        Map<Integer, String> locations = HDUsersAndGroups.FIELD_LOCATION_ID.getSearchTag().getMapData();

        // load favorites
        Set<Integer> favoriteArticleIds = knowledgeBaseConnector.getFavoriteArticleIds( HDUsersAndGroups.getUserID( currentUser ) );

        // load the articles from top level
        String searchQuery = input.getSearchTerm();
        // A null term becomes empty so the trim below cannot fail; null, empty and whitespace-only
        // terms all end up on the front-articles path.
        if( searchQuery == null )
        {
            searchQuery = "";
        }
        String searchID = input.getSearchID();
        ArticleSearchResult articleSearchResult = null;
        // Example: a term of "  " trims to "", so isSearch is false and no search runs.
        boolean isSearch = !searchQuery.trim().isEmpty();
        if( isSearch )
        {
            // Search results are capped at 100 and scoped by the search ID, category and language
            // from the request.
            articleSearchResult = knowledgeBaseConnector.searchArticles( currentUser, searchQuery, searchID, input.getCategoryId(), input.getLanguage(), 100 );
        }
        else
        {
            //get front articles
            articleSearchResult = knowledgeBaseConnector.getFrontArticles( currentUser, input.getCategoryId(), input.getLanguage(), 10, 25 );
        }
        List<Article> loadedArticles = articleSearchResult.getArticles();

        // convert the articles to previews for the client
        final String localizedNone = KnowledgeBaseServerPlugin.MSG.getMsg( "knowledgebase.category.none" );
        List<ArticlePreview> articles = new ArrayList<>();
        for( Article article : loadedArticles )
        {
            ArticlePreview ap = convertToPreview( article, favoriteArticleIds, locations, localizedNone );
            // Only search hits get generated preview text; front-article previews keep the null
            // text passed to the constructor.
            if( isSearch )
            {
                ap.generatePreviewText();
            }
            articles.add( ap );
        }

        int languageTypeId = 18;
        // The filter string joins the publish-state field label, a colon and the in-review label
        // with spaces replaced by hyphens; a label "in review" would become "in-review".
        return new LoadArticlePreviewsResponseData( articles, articleSearchResult.getCategories(), articleSearchResult.getLanguages(), languageTypeId,
                                                    articleSearchResult.getDraftCount(),
                                                    KnowledgeBaseServerPlugin.MSG.getMsg( "Field.ARTICLE_PUBLISHSTATE" )
                                                                    + ":" + KnowledgeBaseServerPlugin.CLIENT_MSG.getMsg( "knowledgebase.PublishState.INREVIEW" ).replace( ' ', '-' ),
                                                    articleSearchResult.isHasMoreEntries() );
    }

    /**
     * Builds one preview and picks the category name from three cases. A missing category gives
     * the "deleted.missing" message with the raw category ID. An existing category with an empty
     * path gives localizedNone. Otherwise the path is used, wrapped in the "deleted" message when
     * the category is flagged as deleted.
     */
    private ArticlePreview convertToPreview( Article article, Set<Integer> favoriteArticleIds, Map<Integer, String> locations, String localizedNone )
    {
        CategoryVO categoryVO = CategoryManager.getInstance().get( article.getCategoryId() );
        String categoryDisplayName = localizedNone;
        if( categoryVO == null || StringFunctions.isEmpty( categoryVO.getPath() ) )
        {
            if( categoryVO == null )
            {
                categoryDisplayName = KnowledgeBaseServerPlugin.MSG.getMsg( "knowledgebase.category.deleted.missing", String.valueOf( article.getCategoryId() ) );
            }
        }
        else
        {
            categoryDisplayName = categoryVO.getPath();
            if( categoryVO.isDeleted() )
            {
                categoryDisplayName = KnowledgeBaseServerPlugin.MSG.getMsg( "knowledgebase.category.deleted", categoryDisplayName );
            }
        }
        // The favorite flag is set by looking up the article ID in the user's favorite set, and
        // the preview text starts as null.
        ArticlePreview articlePreview = new ArticlePreview( article.getArticleId(), article.getTitle(), null, article.getPublishState(), categoryDisplayName, article.getCategoryId(), locations.get( article.getLocationId() ), article.getCreatedOn(), article.getLastModified(), article.isPinned(), favoriteArticleIds.contains( article.getArticleId() ) );
        // The preview keeps a reference to the full Article alongside the copied fields.
        articlePreview.setArticleReference( article );
        return articlePreview;
    }
}
