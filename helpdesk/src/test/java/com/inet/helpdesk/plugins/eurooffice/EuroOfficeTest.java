/*
 * Runs the office editor integration end to end against the running test server. open() creates a
 * ticket with an attachment and starts an editor session through the JSON API, acting as a browser
 * with basic auth and a cookie jar. It then pulls the session token and the content URL out of the
 * answers. Tests read the content with the token alone, and post signed callbacks that make the
 * server download an edited file from a small local HTTP server playing the document server. Two
 * further tests use SessionTokenManager directly, for the file ids of a long name and for an idle
 * session. The document server URL lives in the shared server configuration, so each test that
 * needs it sets it first.
 */
package com.inet.helpdesk.plugins.eurooffice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.TestServer;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.plugins.attachments.server.AttachmentsServerPlugin;
import com.inet.helpdesk.plugins.attachments.server.extensions.AddAttachmentsExtensionData;
import com.inet.helpdesk.plugins.eurooffice.server.JwtCodec;
import com.inet.helpdesk.plugins.eurooffice.server.SessionTokenManager;
import com.inet.helpdesk.plugins.eurooffice.source.DocumentInfo;
import com.inet.helpdesk.plugins.eurooffice.source.DocumentReference;
import com.inet.helpdesk.plugins.eurooffice.structure.EuroOfficeConfigKeys;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.shared.http.upload.AttachmentType;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import com.sun.net.httpserver.HttpServer;

/**
 * A supporter opens a ticket's attachment in the office editor: the browser starts an editor session, asks for the
 * editor's settings with the session's token, and the document server fetches the file with the token they name;
 * its callback, signed with the shared secret, saves the edited file back.
 */
public class EuroOfficeTest {

    /**
     * Base URL of the test server, used for the API calls and to build callback and content URLs.
     */
    private static final String BASE = "http://localhost:" + TestServer.PORT;

    private static UserAccount supporter;

    @BeforeAll
    public static void start() throws Exception {
        TestServer.start();
        // Administrator with login writer/pw; open() sends the same credentials as basic auth, so
        // the two must match.
        supporter = UserManager.getInstance().createUserAccount( UserAccountType.Administrator, new MutableUserData(), new LoginSettings( "product", "writer", "pw" ) );
    }

    /**
     * Adds report.docx to a new ticket and opens it in the editor as the browser does.
     * @return the ticket's ID, the session's token and the URL of the content for the document server
     */
    private static String[] open() throws Exception {
        // This text is what the content URL has to return for the attachment before any save.
        LargeContent file = new LargeContent( "quarterly numbers".getBytes( StandardCharsets.UTF_8 ) );
        file.setName( "report.docx" );
        file.setContentType( AttachmentType.Attachment );
        TicketVO ticket;
        // The ticket is created inside the supporter's scope, and the attachment reaches it
        // through the extension arguments.
        try( UserAccountScope scope = UserAccountScope.create( supporter.getID() ) ) {
            ExtensionArguments args = ExtensionArguments.create();
            args.put( AttachmentsServerPlugin.EXTARG_ATTACHMENTS, new AddAttachmentsExtensionData( List.of( file ) ) );
            ticket = TicketManager.getManipulator().createTicket( ReaStepTextVO.of( "Please check the report", false ), new MutableTicketData(), null, args );
        }

        HttpClient browser = HttpClient.newBuilder().cookieHandler( new CookieManager() ).build();
        // Basic auth header value: writer:pw encoded in base64, as the HTTP scheme requires.
        String auth = "Basic " + Base64.getEncoder().encodeToString( "writer:pw".getBytes( StandardCharsets.UTF_8 ) );
        // Starts a session for the attachment of the ticket's initial step; the answer holds an
        // editor link whose session parameter carries the token.
        String open = call( browser, auth, "eurooffice.session.start", "{\"sourceType\":\"ticket-attachment\",\"resourceId\":\"" + ticket.getID() + "\",\"secondaryId\":\""
                        + ticket.getInitialReaStepID() + "\",\"fileName\":\"report.docx\"}" );
        // Captures the URL-encoded token after session= up to the closing quote; it is decoded
        // before it goes back in JSON.
        Matcher session = Pattern.compile( "/office-editor/\\?session=([^\"]+)\"" ).matcher( open );
        assertTrue( session.find(), open );
        String token = URLDecoder.decode( session.group( 1 ), StandardCharsets.UTF_8 );

        String settings = call( browser, auth, "eurooffice.session", "{\"sessionToken\":\"" + token + "\"}" );
        // Group 1 is the whole content URL and group 2 only its token; e.g.
        // "url":"http:\/\/h\/office-editor-api\/content?token=T" yields T as group 2, and group 1
        // becomes a plain URL once \/ is turned into /.
        Matcher url = Pattern.compile( "\"url\":\"([^\"]*/office-editor-api/content\\?token=([^\"]+))\"" ).matcher( settings );
        assertTrue( url.find(), settings );
        // Returns the ticket ID, the token and the content URL in this order; callers index the
        // array by these positions.
        return new String[] { String.valueOf( ticket.getID() ), url.group( 2 ), url.group( 1 ).replace( "\\/", "/" ) };
    }

    private static HttpResponse<String> get( String url ) throws Exception {
        // A fresh client with no cookie handler and no auth header, so the request carries only
        // what is in the URL.
        return HttpClient.newHttpClient().send( HttpRequest.newBuilder( URI.create( url ) ).build(), HttpResponse.BodyHandlers.ofString() );
    }

    @Test
    public void anAttachmentIsOpenedInTheEditor() throws Exception {
        // the settings page's document server: a local address, which the server never calls here
        ConfigurationManager.getInstance().getCurrent().put( EuroOfficeConfigKeys.documentServerUrl, "http://localhost:9980" );
        String[] editor = open();

        // the document server has no sign-in and no cookie: the token alone lets it read the file
        HttpResponse<String> content = get( editor[2] );
        // The body is passed as the message, so a wrong status shows the server's answer.
        assertEquals( 200, content.statusCode(), content.body() );
        assertEquals( "quarterly numbers", content.body() );
        // A token the test makes up itself must be refused with 403.
        assertEquals( 403, get( BASE + "/office-editor-api/content?token=v1.e30.x" ).statusCode() );
    }

    @Test
    public void theSignedCallbackOfTheDocumentServerSavesTheEditedFile() throws Exception {
        // the document server, which hands out the edited file at the URL of its callback
        HttpServer documentServer = HttpServer.create( new InetSocketAddress( "localhost", 0 ), 0 );
        // Serves the edited bytes at the path the callback names, so the server's download of that
        // URL gets them.
        documentServer.createContext( "/cache/report.docx", exchange -> {
            byte[] edited = "edited numbers".getBytes( StandardCharsets.UTF_8 );
            exchange.sendResponseHeaders( 200, edited.length );
            exchange.getResponseBody().write( edited );
            exchange.close();
        } );
        documentServer.start();
        try {
            // Port 0 lets the system choose a free port; the real one is read back here and
            // becomes the configured document server URL.
            String base = "http://localhost:" + documentServer.getAddress().getPort();
            ConfigurationManager.getInstance().getCurrent().put( EuroOfficeConfigKeys.documentServerUrl, base );
            // The callback's JWT has to be signed with this secret; the first post below signs
            // with another one to see the rejection.
            ConfigurationManager.getInstance().getCurrent().put( EuroOfficeConfigKeys.documentServerJwtSecret, "shared secret" );
            String[] editor = open();
            // The callback URL carries the session token as its query parameter, like the content
            // URL.
            String callback = BASE + "/office-editor-api/callback?token=" + editor[1];
            // Callback body with status 2 and the download url; post() sends it as a JWT under the
            // key token.
            Map<String, Object> saved = Map.of( "status", 2, "url", base + "/cache/report.docx" );

            // A wrong signature gets 403, and the read that follows shows the file is still
            // unchanged.
            assertEquals( 403, post( callback, JwtCodec.sign( saved, "other secret" ) ).statusCode() );
            assertEquals( "quarterly numbers", get( editor[2] ).body() );
            HttpResponse<String> answer = post( callback, JwtCodec.sign( saved, "shared secret" ) );
            // {"error":0} is the answer to the accepted callback; after it the content URL serves
            // the downloaded text.
            assertEquals( "{\"error\":0}", answer.body() );
            assertEquals( "edited numbers", get( editor[2] ).body() );
            // One row with AktID -21 and the ticket's ID as BunID shows the save was written to
            // the ticket exactly once.
            assertEquals( List.of( "1" ), TestServer.list( "SELECT COUNT(*) FROM tblRealisierung WHERE AktID=-21 AND BunID=" + editor[0] ) );
        } finally {
            // Stops the local server without delay, also when an assertion failed.
            documentServer.stop( 0 );
        }
    }

    @Test
    public void twoSessionsOfADocumentWithALongNameGetDifferentEditorKeys() {
        // A 125-character name: 120 letters plus .docx.
        String name = "a".repeat( 120 ) + ".docx";
        DocumentInfo info = new DocumentInfo( new DocumentReference( "ticket-attachment", "1", "2", name ), name, "docx", "application/octet-stream", -1, -1, true );
        // Built directly with a fixed secret supplier, without the server's configuration.
        SessionTokenManager sessions = new SessionTokenManager( () -> "secret" );
        // Two sessions of the same document and user must get different file ids.
        assertNotEquals( sessions.createSession( "u", "User", info, null ).getFileId(), sessions.createSession( "u", "User", info, null ).getFileId() );
    }

    @Test
    public void aSessionIdleBeyondItsWindowStaysEndedWhenItsTokenComesAgain() throws Exception {
        DocumentInfo info = new DocumentInfo( new DocumentReference( "ticket-attachment", "1", "2", "a.docx" ), "a.docx", "docx", "application/octet-stream", -1, -1, true );
        // Built with 60_000 and 50 as its last arguments; the test sleeps 100 ms, longer than the
        // smaller one, before looking the session up.
        SessionTokenManager sessions = new SessionTokenManager( () -> "secret", 60_000, 50 );
        // The document key is the token that findSession is asked with below.
        String token = sessions.createSession( "u", "User", info, null ).getDocumentKey();
        Thread.sleep( 100 );
        assertNull( sessions.findSession( token ) );
        // A second lookup of the same token must still find nothing, so the first lookup did not
        // bring the session back.
        assertNull( sessions.findSession( token ) );
    }

    private static HttpResponse<String> post( String url, String jwt ) throws Exception {
        // Wraps the JWT in a JSON object under the key token, as the callback's body.
        return HttpClient.newHttpClient().send( HttpRequest.newBuilder( URI.create( url ) ).header( "Content-Type", "application/json" )
                        .POST( HttpRequest.BodyPublishers.ofString( "{\"token\":\"" + jwt + "\"}" ) ).build(), HttpResponse.BodyHandlers.ofString() );
    }

    private static String call( HttpClient browser, String auth, String method, String json ) throws Exception {
        // Each API call is a POST to /api with the method in the query and the JSON as body; the
        // shared client keeps the session cookie between calls.
        HttpRequest request = HttpRequest.newBuilder( URI.create( BASE + "/api?method=" + method ) ).header( "Authorization", auth ).header( "Content-Type", "application/json" )
                        .POST( HttpRequest.BodyPublishers.ofString( json ) ).build();
        HttpResponse<String> response = browser.send( request, HttpResponse.BodyHandlers.ofString() );
        // Any status other than 200 fails the calling test at once, with the body as message.
        assertEquals( 200, response.statusCode(), response.body() );
        return response.body();
    }
}
