package com.inet.helpdesk.plugins.platformapps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.helpdesk.TestServer;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;

/**
 * The platform applications through their service methods, as their clients call them: the task planner, the
 * dashboard, the calendar and the diagnostics reach the program's registrations.
 */
public class PlatformApplicationsHttpTest {

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private static String           auth;

    @BeforeAll
    public static void start() throws Exception {
        TestServer.start();
        UserAccount account = TestServer.account( "platform", UserAccountType.Administrator );
        String login = account.getLoginSettings().get( 0 ).getLoginID() + ":pw";
        auth = "Basic " + Base64.getEncoder().encodeToString( login.getBytes( StandardCharsets.UTF_8 ) );
    }

    /** @return the answer of a POST with a JSON body */
    private static String post( String path, String json ) throws Exception {
        HttpRequest request = HttpRequest.newBuilder( URI.create( TestServer.url() + path ) ).header( "Authorization", auth )
                        .header( "Content-Type", "application/json" ).POST( HttpRequest.BodyPublishers.ofString( json ) ).build();
        HttpResponse<String> response = HTTP.send( request, HttpResponse.BodyHandlers.ofString() );
        assertEquals( 200, response.statusCode(), response.body() );
        return response.body();
    }

    @Test
    public void aTaskWithAHelpDeskTriggerAndJobIsSavedAndRunAndChangesTheTicket() throws Exception {
        assertTrue( post( "/api?method=taskplanner.factories", "" ).contains( "\"extensionName\":\"taskplanner.helpdesk.escalation\"" ) );
        GUID group;
        try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
            group = UserGroupManager.getInstance().createGroup( "Planned " + System.nanoTime(), HDUsersAndGroups.RESOURCE, null );
        }
        int resource = HDUsersAndGroups.getResourceId( group );
        String ticket = post( "/api/ticket/create", "{\"text\":\"The scanner is broken\",\"ticketFields\":{\"subject\":\"Scanner\"}}" );

        String task = post( "/api?method=taskplanner.save", "{\"name\":\"Escalate\",\"activated\":false,"
                        + "\"triggers\":[{\"extensionName\":\"taskplanner.helpdesk\",\"properties\":{\"FilterType\":\"FilterTypeNone\"}}],"
                        + "\"jobs\":[{\"extensionName\":\"taskplanner.helpdesk.escalation\",\"properties\":{\"Ticket ID\":\"" + ticket
                        + "\",\"Resource.noCustomEntry\":\"" + resource + "\"}}]}" );
        assertTrue( post( "/api?method=taskplanner.run", task ).contains( "\"errors\":[]" ) );

        assertEquals( List.of( String.valueOf( resource ) ), TestServer.list( "SELECT ResID FROM tblAuftraege WHERE AufID=" + ticket ) );
        assertTrue( post( "/api?method=taskplanner.result", task ).contains( "\"manual\":true" ) );
    }
}
