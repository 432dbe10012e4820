package com.inet.helpdesk.plugins.maintenance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

import com.inet.helpdesk.TestServer;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;

/**
 * The data care of the maintenance page as an administrator uses it: the preview names the tickets of an id range,
 * the deletion runs in the background and removes them.
 */
public class DataCareTest {

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private static String           auth;

    @BeforeAll
    public static void start() throws Exception {
        TestServer.start();
        UserAccount account = TestServer.account( "caretaker", UserAccountType.Administrator );
        String login = account.getLoginSettings().get( 0 ).getLoginID() + ":pw";
        auth = "Basic " + Base64.getEncoder().encodeToString( login.getBytes( StandardCharsets.UTF_8 ) );
    }

    private static HttpResponse<String> post( String path, String json ) throws Exception {
        HttpRequest request = HttpRequest.newBuilder( URI.create( TestServer.url() + path ) ).header( "Authorization", auth )
                        .header( "Content-Type", "application/json" ).POST( HttpRequest.BodyPublishers.ofString( json ) ).build();
        return HTTP.send( request, HttpResponse.BodyHandlers.ofString() );
    }

    private static String range( String from, String to ) {
        return "{\"key\":\"datacare.ticket\",\"params\":{\"activeSelection\":\"TICKETS_BY_ID\",\"delTicketsByIDStart\":\"" + from + "\",\"delTicketsByIDEnd\":\"" + to + "\"}}";
    }

    @Test
    public void previewsAndDeletesTheTicketsOfAnIdRange() throws Exception {
        String first = post( "/api/ticket/create", "{\"text\":\"Old request\",\"ticketFields\":{\"subject\":\"Old one\"}}" ).body();
        String second = post( "/api/ticket/create", "{\"text\":\"Old request\",\"ticketFields\":{\"subject\":\"Old two\"}}" ).body();

        HttpResponse<String> preview = post( "/maintenance?method=maintenance_datacare_getpreview", range( second, first ) );
        assertEquals( 200, preview.statusCode(), preview.body() );
        assertTrue( preview.body().contains( "#" + first + " Old one" ) && preview.body().contains( "#" + second + " Old two" ), preview.body() );

        HttpResponse<String> execute = post( "/maintenance?method=maintenance_datacare_execute", range( first, second ) );
        assertEquals( 200, execute.statusCode(), execute.body() );
        Matcher taskId = Pattern.compile( "\"taskId\":\"([^\"]+)\"" ).matcher( execute.body() );
        assertTrue( taskId.find(), execute.body() );
        String status = "";
        for( int i = 0; i < 100 && !status.contains( "\"completed\":true" ); i++ ) {
            Thread.sleep( 100 );
            status = post( "/maintenance?method=maintenance_datacare_status", "{\"key\":\"datacare.ticket\",\"taskId\":\"" + taskId.group( 1 ) + "\"}" ).body();
        }
        assertTrue( status.contains( "\"completed\":true" ), status );
        assertEquals( List.of( "0" ), TestServer.list( "SELECT COUNT(*) FROM tblAuftraege WHERE AufID IN (" + first + "," + second + ")" ) );
    }

    @Test
    public void aRangeWithoutStartIsRefusedWithItsMessage() throws Exception {
        HttpResponse<String> preview = post( "/maintenance?method=maintenance_datacare_getpreview", range( "", "" ) );
        assertEquals( 400, preview.statusCode(), preview.body() );
    }
}
