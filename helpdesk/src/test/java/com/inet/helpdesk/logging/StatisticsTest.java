package com.inet.helpdesk.logging;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import com.inet.helpdesk.TestServer;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;

/**
 * The statistics application at "/statistics": the event logs that the program describes, with the lines that its
 * events wrote.
 */
public class StatisticsTest {

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private static String send( String auth, String path, String json ) throws Exception {
        HttpRequest request = HttpRequest.newBuilder( URI.create( TestServer.url() + path ) ).header( "Authorization", auth )
                        .header( "Content-Type", "application/json" ).POST( HttpRequest.BodyPublishers.ofString( json ) ).build();
        return HTTP.send( request, HttpResponse.BodyHandlers.ofString() ).body();
    }

    @Test
    public void theTicketEventLogShowsACreatedTicket() throws Exception {
        TestServer.start();
        UserAccount admin = TestServer.account( "statistician", UserAccountType.Administrator );
        String auth = "Basic " + Base64.getEncoder().encodeToString( (admin.getLoginSettings().get( 0 ).getLoginID() + ":pw").getBytes( StandardCharsets.UTF_8 ) );
        String logs = send( auth, "/statistics?method=statistics.eventlogs", "" );
        assertTrue( logs.contains( "{\"name\":\"helpdeskticket\"" ) && logs.contains( "{\"name\":\"asset\"" ), logs );

        String id = send( auth, "/api/ticket/create", "{\"text\":\"The scanner is offline\",\"ticketFields\":{\"subject\":\"Scanner\"}}" );
        String table = send( auth, "/statistics?method=statistics.eventlog", "{\"name\":\"helpdeskticket\"}" );
        assertTrue( table.contains( "{\"key\":\"statistics.entry.eventlog.ticketlog.colName\"" ), table );
        assertTrue( table.contains( "{\"value\":\"Created\",\"display\":\"Created\",\"link\":null},{\"value\":\"" + admin.getDisplayName() + "\"" )
                        && table.contains( "{\"value\":\"" + id + "\",\"display\":\"" + id + "\",\"link\":null}]" ), table );
    }
}
