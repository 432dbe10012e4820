/*
 * Exercises the knowledge base in two ways: directly on the KnowledgeBaseConnector instance that
 * the plugin manager returns, and over HTTP through a WebClient for an admin account. install()
 * starts the server, fetches the connector and creates the reader account once, before all tests.
 * article() builds an unsaved article that is published to ALL, written in English and filed under
 * "Hardware". createArticle stores it, and updateArticleCacheAndIndex makes it readable and
 * searchable. Searches run as the reader, which holds only the knowledge base permission.
 */
package com.inet.helpdesk.plugins.knowledgebase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.TestServer;
import com.inet.helpdesk.WebClient;
import com.inet.helpdesk.plugins.knowledgebase.api.Article;
import com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseConnector;
import com.inet.helpdesk.plugins.knowledgebase.api.PublishState;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * An editor writes knowledge base articles into the plugin's tables, and a reader finds them by the words of their
 * problem, solution or title through the plugin's search index; the same through the REST API, and the knowledge
 * base page keeps the votes, pins and favourites of an article.
 */
public class KnowledgeBaseTest {

    /**
     * Set once in install() and shared by every test.
     */
    private static KnowledgeBaseConnector kb;

    private static UserAccount            reader;

    @BeforeAll
    public static void install() throws Exception {
        TestServer.start();
        kb = ServerPluginManager.getInstance().getSingleInstance( KnowledgeBaseConnector.class );
        reader = user( "kbreader", KnowledgeBaseServerPlugin.KNOWLEDGE_BASE );
    }

    /** A new account with the given permissions. */
    private static UserAccount user( String name, Permission... permissions ) {
        // Every account made here is of the Administrator type, with the given name as its login
        // name and "pw" as its password.
        UserAccount account = UserManager.getInstance().createUserAccount( UserAccountType.Administrator, new MutableUserData(), new LoginSettings( "product", name, "pw" ) );
        UserManager.getInstance().updateUserPermissions( account.getID(), Set.of( permissions ), Set.of() );
        // The account is read again by its id after the permission update, rather than returning
        // the object from the creation.
        return UserManager.getInstance().getUserAccount( account.getID() );
    }

    private static Article article( String title, String problem, String solution ) throws Exception {
        Article article = new Article();
        article.setTitle( title );
        article.setProblem( problem );
        article.setSolution( solution );
        article.setPublishState( PublishState.ALL );
        article.setLanguageId( "en" );
        // The category is looked up or created by the name "Hardware" for every article built.
        article.setCategoryId( CategoryManager.getInstance().findOrCreateCategory( "Hardware" ) );
        return article;
    }

    @Test
    public void anArticleIsWrittenAndFound() throws Exception {
        int printer = kb.createArticle( article( "Printer jams", "<p>The printer jams on every page</p>", "<p>Open tray 2 and remove the paper</p>" ) );
        int vpn = kb.createArticle( article( "VPN", "<p>No connection from home</p>", "<p>Renew the certificate</p>" ) );
        // Each article is cached and indexed before it is read or searched below.
        kb.updateArticleCacheAndIndex( printer );
        kb.updateArticleCacheAndIndex( vpn );

        Article read = kb.getArticle( printer );
        assertEquals( "<p>The printer jams on every page</p>", read.getProblem() );
        assertEquals( "Printer jams", read.getTitle() );

        // "tray" occurs only in the printer article's solution, so the list of found ids holds
        // exactly that one id.
        List<Integer> found = kb.searchArticles( reader, "tray", null, -1, null, 10 ).getArticles().stream().map( Article::getArticleId ).collect( Collectors.toList() );
        assertEquals( List.of( printer ), found );
    }

    @Test
    public void aTitleIsTakenFromTheProblemAndADeletedArticleCannotBeChanged() throws Exception {
        // The sentence is 40 characters long and is repeated 3 times, which gives 120 characters.
        // With a null title, the stored title must be 50 characters: it starts with the problem's
        // text and ends with "...".
        String problem = "<p>" + "The screen stays black after the update ".repeat( 3 ) + "</p>";
        int id = kb.createArticle( article( null, problem, "<p>Hold the power button</p>" ) );
        kb.updateArticleCacheAndIndex( id );
        String title = kb.getArticle( id ).getTitle();
        assertEquals( 50, title.length(), title );
        assertTrue( title.startsWith( "The screen stays black" ) && title.endsWith( "..." ), title );

        // "power" comes from the solution, and exactly one article must match it.
        assertEquals( 1, kb.searchArticles( reader, "power", null, -1, null, 10 ).getArticles().size() );

        kb.deleteArticle( id );
        // A new article that only carries the deleted id; the update of it must throw
        // ServerDataException.
        Article gone = article( "x", "y", "z" );
        gone.setArticleId( id );
        assertThrows( ServerDataException.class, () -> kb.updateArticle( gone ) );
    }

    @Test
    public void theRestApiKeepsAnArticleAndThePageItsVotePinAndFavourite() throws Exception {
        // The REST and page part runs as a separate admin account.
        WebClient web = WebClient.admin( "kbeditor" );
        HttpResponse<String> created = web.send( "POST", "/api/knowledgebase/articles", "{\"title\":\"Scanner stripes\",\"problem\":\"<p>The scans have stripes</p>\","
                        + "\"solution\":\"<p>Clean the glass</p>\",\"publishState\":\"ALL\",\"languageId\":\"en\"}" );
        // The new id is read from the creation answer; any status below 300 counts as success.
        Matcher id = Pattern.compile( "\"articleId\":(\\d+)" ).matcher( created.body() );
        assertTrue( created.statusCode() < 300 && id.find(), created.body() );
        String article = "/api/knowledgebase/articles/" + id.group( 1 );
        // A PATCH with only a title answers with the article, which must carry the new title.
        assertTrue( web.send( "PATCH", article, "{\"title\":\"Scanner shows stripes\"}" ).body().contains( "\"title\":\"Scanner shows stripes\"" ) );
        // listed is the start of one list entry, so the check needs the id directly followed by
        // the new title.
        String listed = "{\"articleId\":" + id.group( 1 ) + ",\"title\":\"Scanner shows stripes\"";
        // "glass" matches the solution; the search answer is polled instead of read once, and the
        // final body must hold that entry.
        assertTrue( WebClient.poll( listed, () -> web.send( "GET", "/api/knowledgebase/articles?query=glass", null ).body() ).contains( listed ) );

        // input is an unclosed JSON object with the id; each call below appends its own field and
        // the closing brace.
        String input = "{\"articleId\":" + id.group( 1 );
        web.call( "/knowledgebase", "web_knowledgebase_votearticle", input + ",\"upVote\":true}" );
        web.call( "/knowledgebase", "web_knowledgebase_pinarticle", input + ",\"pinned\":true}" );
        web.call( "/knowledgebase", "web_knowledgebase_favarticle", input + ",\"favorite\":true}" );
        String details = web.call( "/knowledgebase", "web_knowledgebase_loadarticledetails", input + "}" );
        // After one up vote by this user, the details must show 1 up, 0 down and hasVotedUp, with
        // pinned and favorite both true.
        assertTrue( details.contains( "\"feedBack\":{\"upVotes\":1,\"downVotes\":0,\"hasVotedUp\":true" ) && details.contains( "\"pinned\":true,\"favorite\":true" ), details );

        // DELETE answers 204, and a GET of the same path then answers 404.
        assertEquals( 204, web.send( "DELETE", article, null ).statusCode() );
        assertEquals( 404, web.send( "GET", article, null ).statusCode() );
    }
}
