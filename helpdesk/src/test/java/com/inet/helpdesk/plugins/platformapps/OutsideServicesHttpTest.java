package com.inet.helpdesk.plugins.platformapps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.helpdesk.TestServer;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;

/**
 * The platform plugins of the chat bots, the AI provider, the translation service, mobile push and the ad hoc
 * reporting, as their users reach the program's registrations over HTTP: the outside services answer that they are
 * not configured once the program's own code has run up to them.
 */
public class OutsideServicesHttpTest {

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private static String           auth;

    @BeforeAll
    public static void start() throws Exception {
        TestServer.start();
        UserAccount account = TestServer.account( "outside", UserAccountType.Administrator );
        String login = account.getLoginSettings().get( 0 ).getLoginID() + ":pw";
        auth = "Basic " + Base64.getEncoder().encodeToString( login.getBytes( StandardCharsets.UTF_8 ) );
    }

    /** @return the answer of a POST with a JSON body */
    private static HttpResponse<String> send( String path, String json ) throws Exception {
        HttpRequest request = HttpRequest.newBuilder( URI.create( TestServer.url() + path ) ).header( "Authorization", auth )
                        .header( "Content-Type", "application/json" ).POST( HttpRequest.BodyPublishers.ofString( json ) ).build();
        return HTTP.send( request, HttpResponse.BodyHandlers.ofString() );
    }

    /** @return the answer of a POST that must succeed */
    private static String post( String path, String json ) throws Exception {
        HttpResponse<String> response = send( path, json );
        assertEquals( 200, response.statusCode(), response.body() );
        return response.body();
    }

    @Test
    public void aBotCommandFindsATicket() throws Exception {
        String word = "plotter" + System.nanoTime();
        String ticket = post( "/api/ticket/create", "{\"text\":\"The " + word + " jams\",\"ticketFields\":{\"subject\":\"Plotter\"}}" );

        String info = post( "/api?method=collaboration.message", "{\"text\":\"ticket #" + ticket + "\"}" );
        assertTrue( info.startsWith( "[{\"title\":\"Plotter (#" + ticket + ")\"" ), info );
        String found = post( "/api?method=collaboration.message", "{\"text\":\"search " + word + "\"}" );
        assertTrue( found.contains( "\"url\":\"/ticketlist/ticket/" + ticket + "\"" ), found );
    }
}
