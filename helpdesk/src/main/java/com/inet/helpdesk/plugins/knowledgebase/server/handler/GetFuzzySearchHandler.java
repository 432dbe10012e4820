package com.inet.helpdesk.plugins.knowledgebase.server.handler;

import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.plugins.knowledgebase.KnowledgeBaseServerPlugin;
import com.inet.helpdesk.plugins.knowledgebase.api.Article;
import com.inet.helpdesk.plugins.knowledgebase.api.ArticleSearchResult;
import com.inet.helpdesk.plugins.knowledgebase.api.Category;
import com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseConnector;
import com.inet.helpdesk.plugins.knowledgebase.api.PublishState;
import com.inet.helpdesk.plugins.knowledgebase.server.handler.data.ArticlePreview;
import com.inet.helpdesk.plugins.knowledgebase.server.handler.data.GetFuzzySearchRequest;
import com.inet.helpdesk.plugins.knowledgebase.server.handler.data.GetFuzzySearchResponse;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.FuzzySearch;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This handler fuzzy searches on the phrase given in the {@link GetFuzzySearchRequest} for knowledge base article
 * problem, solution and title.
 * <p>
 * If the phrase is empty or not defined, the search phrase is extracted from a ticket with the ID given in the request
 * using the ticket subject and the ticket's initial rea step text as the search phrase.
 * <p>
 * The maximum number of articles returned to the response is {@link #MAX_ENTRIES}.
 * <p>
 * The requesting user needs the knowledge base permission, otherwise the result is empty.
 * Further articles with review status need to be excluded from the search results.
 */
public class GetFuzzySearchHandler
        extends AbstractKnowledgeBaseHandler<GetFuzzySearchRequest, GetFuzzySearchResponse> {

    /**
     * The maximum amount of result entries send to the client.
     */
    private static final int MAX_ENTRIES = 5;

    /**
     * The client addresses this handler by this method name.
     */
    @Override
    public String getMethodName() {
        return "web_knowledgebase_getfuzzysearch";
    }

    @Override
    protected GetFuzzySearchResponse handleRequest( HttpServletRequest request,
                                                    HttpServletResponse response,
                                                    GetFuzzySearchRequest input,
                                                    UserAccount currentUser ) throws ClientMessageException,
                                                                              ServerDataException {
        KnowledgeBaseConnector connector =
                ServerPluginManager.getInstance()
                                                           .getSingleInstance( KnowledgeBaseConnector.class );
        // The list is created before the permission check so that a user without knowledge base
        // permission gets an empty response rather than an error.
        ArrayList<ArticlePreview> resultArticles = new ArrayList<>();
        if( !SystemPermissionChecker.hasAnyPermission( currentUser, KnowledgeBaseServerPlugin.KNOWLEDGE_BASE ) ) {
            return new GetFuzzySearchResponse( resultArticles );
        }

        // Favorites are loaded once and reused for every preview built below.
        Set<Integer> favoriteArticleIds = connector.getFavoriteArticleIds( HDUsersAndGroups.getUserID( currentUser ) );

        String phrase = input.getPhrase();
        // A null phrase is treated like an empty one, so both fall through to the ticket-based
        // search.
        if( phrase == null ) {
            phrase = "";
        }
        if( !phrase.isEmpty() ) {
            // A search phrase was given: search the articles directly with it.
            ArticleSearchResult searchArticles = connector.searchArticles( currentUser, phrase, "", -1, "", MAX_ENTRIES );
            // The search already caps its result at MAX_ENTRIES. Because articles in review are
            // skipped afterwards, fewer than MAX_ENTRIES previews can be returned, and the list is
            // not refilled.
            List<Article> articles = searchArticles.getArticles();
            for( Article article : articles ) {
                // Ensure the rest of the logic is not executed on an empty/null article.
                if( !isInReview( article ) ) {
                    // Null articles and articles in review are skipped and do not count toward
                    // MAX_ENTRIES.
                    continue;
                }
                // Categories come from the same search result, so category names resolve against
                // what this search returned.
                if( createResultArticle( resultArticles, article, searchArticles.getCategories(), favoriteArticleIds ) ) {
                    break;
                }
            }

            // The ticket-based search never runs when a phrase was given, even if a ticket ID is
            // also set.
            return new GetFuzzySearchResponse( resultArticles );
        }

        // No phrase given: build it from the subject and the initial rea step text of the ticket.
        Integer ticketId = input.getTicketId();
        // If the ticket ID is missing or the ticket is not found, the phrase stays empty and the
        // response is empty.
        if( ticketId != null ) {
            TicketVO ticket = TicketManager.getReader().getTicket( ticketId );
            if( ticket != null ) {
                phrase += ticket.getSubject();

                ReaStepTextVO reaStep = TicketManager.getReader().getReaStepText( ticket.getInitialReaStepID() );
                if( reaStep != null ) {
                    String reaStepText = reaStep.getText();
                    if( reaStepText != null ) {
                        // A single space separates subject and text. For example, "Printer
                        // offline" and "Paper jam" give "Printer offline Paper jam".
                        if( !phrase.endsWith( " " ) ) {
                            phrase +=  " ";
                        }
                        if( reaStep.hasHtmlContent() ) {
                            // HTML is turned into plain text so markup does not end up in the
                            // search phrase.
                            reaStepText = HtmlConverter.html2text( reaStepText );
                        }
                        phrase +=  reaStepText;
                    }
                }
            }
        }

        if( !phrase.isEmpty() ) {
            FuzzySearch<Integer> search =
                    connector.createFuzzySearch( Article.ArticleKeys.ARTICLE_PROBLEM,
                                                 Article.ArticleKeys.ARTICLE_SOLUTION,
                                                 Article.ArticleKeys.ARTICLE_TITLE );
            // This result is not capped. The loop keeps its order and stops once MAX_ENTRIES
            // previews are accepted.
            List<Integer> result = search.search( phrase );
            // Categories are fetched once for all hits instead of once per article.
            List<Category> articleCategories = connector.getArticleCategories( currentUser, new HashSet<>( result ), -1 );

            for( Integer id : result ) {
                Article article = connector.getArticle( id );
                // Ensure the rest of the logic is not executed on an empty/null article.
                if( !isInReview( article ) ) {
                    continue;
                }
                if( createResultArticle( resultArticles, article, articleCategories, favoriteArticleIds ) ) {
                    break;
                }
            }
        }

        return new GetFuzzySearchResponse( resultArticles );
    }

    /**
     * Returns true if given article is not null and not in publish state {@link PublishState#INREVIEW}.
     *
     * @param article The article.
     * @return Whether the article is not null and not in review publish state.
     */
    private static boolean isInReview( Article article ) {
        return article != null && article.getPublishState() != PublishState.INREVIEW;
    }

    /**
     * Creates and adds a result article to the list of result articles.
     *
     * @param resultArticles A list of the result articles that is extended.
     * @param article The article form which to create the result article.
     * @param articleCategories A list of the article categories of the user to map article category id and display
     *            name.
     * @param favoriteArticleIds The users favorited article ids to check if the article is a favorite for the user.
     * @return True if the maximum amount of entries reached (and thus, no additional entries should be added), false
     *         otherwise.
     */
    public boolean createResultArticle( ArrayList<ArticlePreview> resultArticles,
                                        Article article,
                                        List<Category> articleCategories,
                                        Set<Integer> favoriteArticleIds ) {
        // If no category in the list has the article's category ID, the preview shows the
        // localized "no category" text.
        Category category =
                articleCategories.stream()
                                 .filter( c -> c.getId() == article.getCategoryId() )
                                 .findFirst()
                                 .orElse( null );
        String categoryName = category != null ? category.getDisplayName()
                                               : KnowledgeBaseServerPlugin.MSG.getMsg( "knowledgebase.category.none" );
        resultArticles.add( new ArticlePreview( article.getArticleId(),
                                                article.getTitle(),
                                                categoryName,
                                                article.getCreatedOn(),
                                                article.getLastModified(),
                                                article.isPinned(),
                                                favoriteArticleIds.contains( article.getArticleId() ) ) );
        // Returns true on the add that reaches MAX_ENTRIES, for example the fifth preview when the
        // limit is 5.
        return resultArticles.size() >= MAX_ENTRIES;
    }
}
