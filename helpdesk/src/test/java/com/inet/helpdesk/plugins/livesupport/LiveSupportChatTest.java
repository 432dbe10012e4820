/*
 * Talks to the "/livesupport" servlet with plain java.net.http clients, each with its own
 * CookieManager, so every test acts as a separate browser without an account. post() sends JSON by
 * POST and adds the X-Ticket-Token header only when a token is given. A chat starts with a
 * preflight whose body is a JSON string: LiveSupportServlet.encode of a chat id with a digit
 * appended. The token from the preflight answer and the encoded chat id are joined by a section
 * sign, encoded again, and sent as the header that lets the ticket creation succeed. The created
 * ticket's own X-Ticket-Token header then authorizes the apply, step and attachment requests, and
 * TestServer.list checks the database by SQL.
 */
package com.inet.helpdesk.plugins.livesupport;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.plugins.livesupport.server.LiveSupportServlet;
import com.inet.helpdesk.plugins.livesupport.structure.LiveSupportConfigUtils;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.TestServer;
import com.inet.helpdesk.WebClient;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccountScope;

/**
 * The live support chat as a visitor of a web site uses it without an account: the preflight hands out the chat's
 * settings and a token; with it the first message creates the ticket, without it none; the visitor loads the files
 * of the chat.
 */
public class LiveSupportChatTest {

    /**
     * Computed when the class loads, so before start() runs, from TestServer.url().
     */
    private static final String BASE = TestServer.url() + "/livesupport";

    @BeforeAll
    public static void start() throws Exception {
        TestServer.start();
        // no AI provider is configured: the chats go to the supporters
        ConfigurationManager.getInstance().getCurrent().put( LiveSupportConfigUtils.AI_LIVE_SUPPORT_ACTIVE_KEY, "false" );
    }

    private static HttpResponse<String> post( HttpClient http, String path, String token, String json ) throws Exception {
        // Every request goes to BASE plus the path, which may carry a query string, and declares a
        // JSON body.
        HttpRequest.Builder request = HttpRequest.newBuilder( URI.create( BASE + path ) ).header( "Content-Type", "application/json" );
        if( token != null ) {
            request.header( "X-Ticket-Token", token );
        }
        // The call blocks until the answer arrives. Error status codes come back as responses
        // rather than exceptions, so the tests assert on statusCode().
        return http.send( request.POST( HttpRequest.BodyPublishers.ofString( json ) ).build(), HttpResponse.BodyHandlers.ofString() );
    }

    @Test
    public void aVisitorGetsTheChatSettingsAndATokenFromThePreflight() throws Exception {
        // A fresh cookie jar keeps this visitor's cookies apart from those of the other tests.
        HttpClient visitor = HttpClient.newBuilder().cookieHandler( new CookieManager() ).build();
        // The nano time makes the chat id differ from the ids of the other tests.
        String chat = "chat-" + System.nanoTime();
        // The body is a quoted JSON string holding the encoded chat id with "1" appended.
        HttpResponse<String> preflight = post( visitor, "/preflight", null, "\"" + LiveSupportServlet.encode( chat + "1" ) + "\"" );
        assertEquals( 200, preflight.statusCode(), preflight.body() );
        // Captures the token's value up to the next quote.
        Matcher token = Pattern.compile( "\"token\":\"([^\"]+)\"" ).matcher( preflight.body() );
        assertTrue( token.find(), preflight.body() );

        assertTrue( preflight.body().contains( "\"canBeProvided\":true" ), preflight.body() );

        // a preflight for a chat that was never started is refused
        assertEquals( 503, post( visitor, "/preflight", null, "\"" + LiveSupportServlet.encode( "unknown-" + chat + "0" ) + "\"" ).statusCode() );
    }

    @Test
    public void withoutTheTokenNoTicketIsCreated() throws Exception {
        HttpClient stranger = HttpClient.newBuilder().cookieHandler( new CookieManager() ).build();
        // No token header is sent, so the creation must answer with a status of 400 or more.
        HttpResponse<String> created = post( stranger, "/api/ticket/create", null, "{\"text\":\"Let me in\"}" );
        assertTrue( created.statusCode() >= 400, created.statusCode() + " " + created.body() );
        // The SQL count is read back as text, so "0" means no step text holds the message.
        assertEquals( List.of( "0" ), TestServer.list( "SELECT COUNT(*) FROM tblRealisierung WHERE was LIKE '%Let me in%'" ) );
    }

    /** The visitor's first message creates the ticket: marked as live support, dispatched, and the chat gets its ticket token; the ticket list names its channel. */
    @Test
    public void aVisitorOpensAChatWhichCreatesALiveSupportTicket() throws Exception {
        HttpClient visitor = HttpClient.newBuilder().cookieHandler( new CookieManager() ).build();
        String chat = "chat-" + System.nanoTime();
        Matcher token = Pattern.compile( "\"token\":\"([^\"]+)\"" ).matcher( post( visitor, "/preflight", null, "\"" + LiveSupportServlet.encode( chat + "1" ) + "\"" ).body() );
        assertTrue( token.find() );
        GUID resource;
        // The resource group is created under a privileged scope, which closes right after; its
        // GUID is sent below as the dispatchTo query parameter.
        try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
            resource = UserGroupManager.getInstance().createGroup( "Live " + chat, HDUsersAndGroups.RESOURCE, null );
        }
        HttpResponse<String> created = post( visitor, "/api/ticket/create?dispatchTo=" + resource, LiveSupportServlet.encode( token.group( 1 ) + "\u00a7" + LiveSupportServlet.encode( chat ) ),
                                             "{\"text\":\"On fire " + chat + "\",\"ticketFields\":{\"live-support-user-display-name\":\"Visitor\"}}" );
        assertEquals( 200, created.statusCode(), created.body() );
        assertTrue( created.headers().firstValue( "X-Ticket-Token" ).isPresent(), created.headers().toString() );
        // The query joins each ticket to the step that AnfReaID points to and picks it by the chat
        // id in the step text. EmailEingang and ResID must read "LiveSupport" and the id of the
        // new resource.
        assertEquals( List.of( "LiveSupport " + HDUsersAndGroups.getResourceId( resource ) ), TestServer.list(
                        "SELECT CONCAT(a.EmailEingang, ' ', a.ResID) FROM tblAuftraege a JOIN tblRealisierung r ON r.ReaID = a.AnfReaID WHERE r.was LIKE '%" + chat + "%'" ) );
        // The creation answer is the quoted ticket id; without its quotes, decodeTicketID( ...,
        // true ) turns it into the id that the ticket list takes.
        String properties = WebClient.admin( "lister" ).call( "/ticketlist", "ticketlist.ticketproperties",
                                                              "{\"ticketIds\":[" + Tickets.decodeTicketID( created.body().replace( "\"", "" ), true ) + "]}" );
        assertTrue( properties.contains( "\"emaileingang\":{\"value\":\"livesupport\",\"displayValue\":\"Live Support\"" ), properties );
    }

    /**
     * As the widget does: its script with its styles, a chat whose visitor sends an image, the image by its path with the
     * encoded ticket id, and the supporter's answer with an embedded image, inline in the step's text, and a relative link
     * as it was written.
     */
    @Test
    public void aVisitorLoadsAnImageOfTheChat() throws Exception {
        HttpClient visitor = HttpClient.newBuilder().cookieHandler( new CookieManager() ).build();
        // The widget script is fetched by GET and must contain the literal assignment g.Styles="".
        HttpResponse<String> script = visitor.send( HttpRequest.newBuilder( URI.create( BASE + "/lib/livesupport.js" ) ).build(), HttpResponse.BodyHandlers.ofString() );
        assertTrue( script.body().contains( "g.Styles=\"\"" ), script.body() );
        String chat = "chat-" + System.nanoTime();
        Matcher token = Pattern.compile( "\"token\":\"([^\"]+)\"" ).matcher( post( visitor, "/preflight", null, "\"" + LiveSupportServlet.encode( chat + "1" ) + "\"" ).body() );
        assertTrue( token.find() );
        // This creation has no dispatchTo; the quoted answer, without its quotes, is used below as
        // the ticket segment of each path.
        HttpResponse<String> created = post( visitor, "/api/ticket/create", LiveSupportServlet.encode( token.group( 1 ) + "\u00a7" + LiveSupportServlet.encode( chat ) ), "{\"text\":\"Look " + chat + "\"}" );
        String ticket = created.body().replace( "\"", "" );
        // orElseThrow fails the test if the answer carries no ticket token.
        String ticketToken = created.headers().firstValue( "X-Ticket-Token" ).orElseThrow();

        // The image bytes are plain UTF-8 text sent as image/png, which is enough for the
        // byte-wise comparison later.
        byte[] image = ("image of " + chat).getBytes( StandardCharsets.UTF_8 );
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // A multipart body with boundary "b" and CRLF line ends: a part "json" with actionId
        // "-12", the text and one attachment named photo.png, then a part "attachment0" carrying
        // the bytes, and finally the closing "--b--".
        body.write( ("--b\r\nContent-Disposition: form-data; name=\"json\"\r\n\r\n{\"actionId\":\"-12\",\"text\":\"See it\",\"attachments\":[{\"name\":\"photo.png\",\"type\":\"Attachment\"}]}\r\n"
                        + "--b\r\nContent-Disposition: form-data; name=\"attachment0\"; filename=\"photo.png\"\r\nContent-Type: image/png\r\n\r\n").getBytes( StandardCharsets.UTF_8 ) );
        body.write( image );
        body.write( "\r\n--b--\r\n".getBytes( StandardCharsets.UTF_8 ) );
        // The Content-Type must name the same boundary "b" that the body uses; the ticket token
        // authorizes the apply.
        HttpResponse<String> sent = visitor.send( HttpRequest.newBuilder( URI.create( BASE + "/api/ticket/" + ticket + "/apply" ) ).header( "X-Ticket-Token", ticketToken )
                        .header( "Content-Type", "multipart/form-data; boundary=b" ).POST( HttpRequest.BodyPublishers.ofByteArray( body.toByteArray() ) ).build(), HttpResponse.BodyHandlers.ofString() );
        assertEquals( 200, sent.statusCode(), sent.body() );

        // The apply's answer body is used as the path segment between the ticket and the file
        // name.
        HttpResponse<byte[]> loaded = visitor.send( HttpRequest.newBuilder( URI.create( BASE + "/api/Attachments/ticket/" + ticket + "/" + sent.body() + "/photo.png" ) )
                        .header( "X-Ticket-Token", ticketToken ).build(), HttpResponse.BodyHandlers.ofByteArray() );
        assertEquals( 200, loaded.statusCode() );
        // The loaded file must equal the sent bytes exactly.
        assertArrayEquals( image, loaded.body() );

        // the supporter answers with an embedded image, which the visitor's step carries inline
        String reply = WebClient.admin( "supporter" ).send( "POST", "/api/ticket/" + Tickets.decodeTicketID( ticket, true ) + "/apply", "multipart/form-data; boundary=b",
                        "--b\r\nContent-Disposition: form-data; name=\"json\"\r\n\r\n{\"actionId\":\"-123\",\"htmlContent\":true,\"text\":\"<p>Press <img src=\\\"reset.png\\\"> (<a href=\\\"help.html\\\">help</a>)</p>\",\"attachments\":[{\"name\":\"reset.png\",\"type\":\"EmbeddedImage\"}]}\r\n"
                        + "--b\r\nContent-Disposition: form-data; name=\"attachment0\"; filename=\"reset.png\"\r\nContent-Type: image/png\r\n\r\nbutton of " + chat + "\r\n--b--\r\n" ).body();
        // The visitor reads the step named by the reply's answer body, through the encoded ticket
        // id and its ticket token.
        String step = visitor.send( HttpRequest.newBuilder( URI.create( BASE + "/api/ticket/" + ticket + "/steps/" + reply ) ).header( "X-Ticket-Token", ticketToken ).build(),
                                    HttpResponse.BodyHandlers.ofString() ).body();
        // The step arrives as JSON, so quotes appear escaped. The img source must be a data URI
        // holding the Base64 of the sent bytes "button of " plus the chat id.
        assertTrue( step.contains( "<img src=\\\"data:image/png;base64," + Base64.getEncoder().encodeToString( ("button of " + chat).getBytes( StandardCharsets.UTF_8 ) ) + "\\\">" ), step );
        // The relative link must appear as it was written.
        assertTrue( step.contains( "<a href=\\\"help.html\\\">" ), step );
    }
}
