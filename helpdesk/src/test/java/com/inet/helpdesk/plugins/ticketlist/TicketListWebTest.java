package com.inet.helpdesk.plugins.ticketlist;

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
 * The web ticket list as the browser uses it: the views and the list of a view come over the event connection, a
 * search phrase filters the list.
 */
public class TicketListWebTest {

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private static String           auth;

    @BeforeAll
    public static void start() throws Exception {
        TestServer.start();
        UserAccount account = TestServer.account( "lister", UserAccountType.Administrator );
        String login = account.getLoginSettings().get( 0 ).getLoginID() + ":pw";
        auth = "Basic " + Base64.getEncoder().encodeToString( login.getBytes( StandardCharsets.UTF_8 ) );
    }

    private static HttpResponse<String> send( String method, String path, String json ) throws Exception {
        HttpRequest request = HttpRequest.newBuilder( URI.create( TestServer.url() + path ) ).header( "Authorization", auth )
                        .header( "Content-Type", "application/json" ).method( method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString( json ) ).build();
        return HTTP.send( request, HttpResponse.BodyHandlers.ofString() );
    }

    /** @return the events of the connection "list1" until one of them has the text, at most for ten seconds */
    private static String events( String text ) throws Exception {
        StringBuilder events = new StringBuilder();
        long end = System.currentTimeMillis() + 10_000;
        while( events.indexOf( text ) < 0 && System.currentTimeMillis() < end ) {
            events.append( send( "GET", "/websocket?pollingid=list1", null ).body() );
        }
        return events.toString();
    }

    @Test
    public void listsTheTicketsOfAViewFilteredByPhrase() throws Exception {
        String printer = send( "POST", "/api/ticket/create", "{\"text\":\"The printer jams\",\"ticketFields\":{\"subject\":\"Printer\"}}" ).body();
        send( "POST", "/api/ticket/create", "{\"text\":\"The phone is silent\",\"ticketFields\":{\"subject\":\"Phone\"}}" ).body();

        assertEquals( 200, send( "POST", "/websocket?pollingid=list1", "{\"event\":\"ticketlist.viewupdatestart\"}" ).statusCode() );
        String views = send( "GET", "/websocket?pollingid=list1", null ).body();
        assertTrue( views.contains( "\"id\":\"mytickets\"" ), views );

        assertEquals( 200, send( "POST", "/websocket?pollingid=list1", "{\"event\":\"ticketlist.ticketlistupdatestart\",\"data\":{\"viewId\":\"mytickets\",\"phrase\":\"printer\",\"windowSize\":50}}" ).statusCode() );
        String list = events( "\"id\":" + printer + "," );
        assertTrue( list.contains( "\"viewId\":\"mytickets\"" ) && list.contains( "The printer jams" ) && !list.contains( "The phone is silent" ), list );

        assertEquals( 200, send( "POST", "/websocket?pollingid=list1", "{\"event\":\"ticketlist.ticketpageupdatestart\",\"data\":{\"ticketID\":" + printer + "}}" ).statusCode() );
        String page = events( "\"event\":\"ticketlist.ticketpageupdate\"" );
        assertTrue( page.contains( "\"event\":\"ticketlist.ticketpageupdate\"" ) && page.contains( "The printer jams" ), page );
    }
}
