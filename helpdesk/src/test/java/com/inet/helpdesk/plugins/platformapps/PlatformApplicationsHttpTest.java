package com.inet.helpdesk.plugins.platformapps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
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

    /** @return a new resource */
    private static GUID resource() {
        try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
            return UserGroupManager.getInstance().createGroup( "Resource " + System.nanoTime(), HDUsersAndGroups.RESOURCE, null );
        }
    }

    @Test
    public void aTaskWithAHelpDeskTriggerAndJobIsSavedAndRunAndChangesTheTicket() throws Exception {
        assertTrue( post( "/api?method=taskplanner.factories", "" ).contains( "\"extensionName\":\"taskplanner.helpdesk.escalation\"" ) );
        int resource = HDUsersAndGroups.getResourceId( resource() );
        String ticket = post( "/api/ticket/create", "{\"text\":\"The scanner is broken\",\"ticketFields\":{\"subject\":\"Scanner\"}}" );

        String task = post( "/api?method=taskplanner.save", "{\"name\":\"Escalate\",\"activated\":false,"
                        + "\"triggers\":[{\"extensionName\":\"taskplanner.helpdesk\",\"properties\":{\"FilterType\":\"FilterTypeNone\"}}],"
                        + "\"jobs\":[{\"extensionName\":\"taskplanner.helpdesk.escalation\",\"properties\":{\"Ticket ID\":\"" + ticket
                        + "\",\"Resource.noCustomEntry\":\"" + resource + "\"}}]}" );
        assertTrue( post( "/api?method=taskplanner.run", task ).contains( "\"errors\":[]" ) );

        assertEquals( List.of( String.valueOf( resource ) ), TestServer.list( "SELECT ResID FROM tblAuftraege WHERE AufID=" + ticket ) );
        assertTrue( post( "/api?method=taskplanner.result", task ).contains( "\"manual\":true" ) );
    }

    @Test
    public void aDashboardWidgetCountsTheOpenTicketsOfItsFilter() throws Exception {
        String word = "gauge" + System.nanoTime();
        post( "/api/ticket/create", "{\"text\":\"The " + word + " is stuck\",\"ticketFields\":{\"subject\":\"Gauge\"}}" );
        post( "/api/ticket/create", "{\"text\":\"The " + word + " is wrong\",\"ticketFields\":{\"subject\":\"Gauge\"}}" );

        assertTrue( post( "/api?method=dashboard.widgets", "" ).contains( "\"extensionName\":\"helpdesk.opentickets\"" ) );
        String data = post( "/api?method=dashboard.widgetdata", "{\"widget\":\"helpdesk.opentickets\",\"settings\":{\"ticketFilter\":\"" + word + "\"}}" );
        assertTrue( data.contains( "\"value\":2" ), data );
    }

    @Test
    public void theCalendarGivesTheAppointmentOfATicket() throws Exception {
        long appointment = System.currentTimeMillis() + 3 * 86_400_000L;
        int ticket;
        try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
            MutableTicketData data = new MutableTicketData();
            data.put( Tickets.FIELD_RESOURCE_GUID, resource() );
            ticket = TicketManager.getManipulator().createTicket( ReaStepTextVO.of( "Visit the customer", false ), data, null, ExtensionArguments.create() ).getID();
            TicketManager.getManipulator().applyAction( ticket, new MutableReaStepData(), ReaStepTextVO.of( "Accepted", false ), ActionManager.getInstance().get( 5 ), ExtensionArguments.create() );
            ExtensionArguments args = ExtensionArguments.create();
            args.put( ExtensionArguments.EXTARG_APPOINTMENT, appointment );
            TicketManager.getManipulator().applyAction( ticket, new MutableReaStepData(), ReaStepTextVO.of( "At the customer's", false ), ActionManager.getInstance().get( 10 ), args );
        }

        String events = post( "/api?method=calendar.events", "{\"from\":" + (appointment - 3_600_000) + ",\"to\":" + (appointment + 3_600_000) + "}" );
        assertTrue( events.contains( "\"apiEventId\":\"" + ticket + "-T\"" ), events );
        assertFalse( post( "/api?method=calendar.events", "{\"from\":" + (appointment + 3_600_000) + ",\"to\":" + (appointment + 7_200_000) + "}" ).contains( "\"" + ticket + "-T\"" ) );
    }

    @Test
    public void theDiagnosticsHandOutTheConnectorDump() throws Exception {
        assertTrue( post( "/api?method=diagnostics.dumps", "" ).contains( "\"key\":\"connectordump\"" ) );
        String dump = post( "/api?method=diagnostics.dump", "\"connectordump\"" );
        assertTrue( dump.startsWith( "Connector dump: " ) && dump.endsWith( "End of Connector dump" ), dump );
    }
}
