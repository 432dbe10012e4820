package com.inet.helpdesk.plugins.livesupport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.helpdesk.plugins.livesupport.server.LiveSupportServlet;
import com.inet.helpdesk.plugins.taskplanner.PluginTestServer;

/**
 * The live support chat as a visitor of a web site uses it without an account: the preflight hands out the chat's
 * settings and a token; without the token no ticket is created.
 */
public class LiveSupportChatTest {

    private static final String BASE = PluginTestServer.url() + "/livesupport";

    @BeforeAll
    public static void start() throws Exception {
        PluginTestServer.start();
    }

    private static HttpResponse<String> post( HttpClient http, String path, String token, String json ) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder( URI.create( BASE + path ) ).header( "Content-Type", "application/json" );
        if( token != null ) {
            request.header( "X-Ticket-Token", token );
        }
        return http.send( request.POST( HttpRequest.BodyPublishers.ofString( json ) ).build(), HttpResponse.BodyHandlers.ofString() );
    }

    @Test
    public void aVisitorGetsTheChatSettingsAndATokenFromThePreflight() throws Exception {
        HttpClient visitor = HttpClient.newBuilder().cookieHandler( new CookieManager() ).build();
        String chat = "chat-" + System.nanoTime();
        HttpResponse<String> preflight = post( visitor, "/preflight", null, "\"" + LiveSupportServlet.encode( chat + "1" ) + "\"" );
        assertEquals( 200, preflight.statusCode(), preflight.body() );
        Matcher token = Pattern.compile( "\"token\":\"([^\"]+)\"" ).matcher( preflight.body() );
        assertTrue( token.find(), preflight.body() );

        assertTrue( preflight.body().contains( "\"canBeProvided\":true" ), preflight.body() );

        // a preflight for a chat that was never started is refused
        assertEquals( 503, post( visitor, "/preflight", null, "\"" + LiveSupportServlet.encode( "unknown-" + chat + "0" ) + "\"" ).statusCode() );
    }

    @Test
    public void withoutTheTokenNoTicketIsCreated() throws Exception {
        HttpClient stranger = HttpClient.newBuilder().cookieHandler( new CookieManager() ).build();
        HttpResponse<String> created = post( stranger, "/api/ticket/create", null, "{\"text\":\"Let me in\"}" );
        assertTrue( created.statusCode() >= 400, created.statusCode() + " " + created.body() );
        assertEquals( List.of( "0" ), PluginTestServer.query( "SELECT COUNT(*) FROM tblRealisierung WHERE was LIKE '%Let me in%'" ) );
    }
}
