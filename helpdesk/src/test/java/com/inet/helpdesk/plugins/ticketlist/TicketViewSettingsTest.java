package com.inet.helpdesk.plugins.ticketlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.helpdesk.TestServer;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;

/**
 * The view editor of the web ticket list saves a new view at its place in the sorted view list.
 */
public class TicketViewSettingsTest {

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private static String           auth;

    @BeforeAll
    public static void start() throws Exception {
        TestServer.start();
        UserAccount account = TestServer.account( "viewer", UserAccountType.Administrator );
        String login = account.getLoginSettings().get( 0 ).getLoginID() + ":pw";
        auth = "Basic " + Base64.getEncoder().encodeToString( login.getBytes( StandardCharsets.UTF_8 ) );
    }

    private static String call( String method, String json ) throws Exception {
        HttpRequest request = HttpRequest.newBuilder( URI.create( TestServer.url() + "/ticketlist/?method=" + method ) ).header( "Authorization", auth )
                        .header( "Content-Type", "application/json" ).POST( HttpRequest.BodyPublishers.ofString( json ) ).build();
        HttpResponse<String> response = HTTP.send( request, HttpResponse.BodyHandlers.ofString() );
        assertEquals( 200, response.statusCode(), response.body() );
        return response.body();
    }

    @Test
    public void savesANewViewAtItsPlaceInTheViewList() throws Exception {
        call( "ticketlist.saveticketviewsortsettings", "{\"ticketViewSortDescriptions\":[{\"id\":\"newtickets\",\"visible\":true},{\"id\":\"new1\",\"visible\":true},"
                        + "{\"id\":\"opentickets\",\"visible\":false}],\"newCreatedIds\":[\"new1\"],\"viewIconReset\":[],\"putTicketViewDescriptions\":[{\"id\":\"new1\","
                        + "\"grouping\":{\"key\":\"myviews\",\"displayName\":\"My views\",\"description\":null},\"rawDisplayName\":\"Printer tickets\","
                        + "\"searchCommand\":\"printer\",\"groups\":{\"value\":null}}],\"hiddenDashboards\":[],\"dashboardSorting\":[]}" );

        String views = call( "ticketlist.loadticketviewsortsettings", "{}" );
        Matcher id = Pattern.compile( "\"id\":\"([^\"]+)\",\"grouping\":\\{\"key\":\"myviews\"[^}]*\\},\"displayName\":\"Printer tickets\"" ).matcher( views );
        assertTrue( id.find(), views );
        assertTrue( views.contains( "\"ticketViewSortDescriptions\":[{\"id\":\"newtickets\",\"visible\":true},{\"id\":\"" + id.group( 1 )
                        + "\",\"visible\":true},{\"id\":\"opentickets\",\"visible\":false}" ), views );
    }
}
