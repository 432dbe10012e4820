/*
 * Calls the platform applications' service methods over HTTP through one administrator client.
 * Each test first makes its tickets, through the REST API or through TicketManager in a privileged
 * scope. It then checks the method's JSON answer for fixed substrings or the affected database
 * rows. The task test saves a deactivated task, runs it by hand and reads its result. The
 * dashboard tests use a unique word in their filters to count only their own tickets. The calendar
 * test gives a ticket an appointment and queries windows around it.
 */
package com.inet.helpdesk.plugins.platformapps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.helpdesk.Tasks;
import com.inet.helpdesk.TestServer;
import com.inet.helpdesk.WebClient;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccountScope;

/**
 * The platform applications through their service methods, as their clients call them: the task planner, the
 * dashboard, the calendar and the diagnostics reach the program's registrations.
 */
public class PlatformApplicationsHttpTest {

    private static WebClient web;

    @BeforeAll
    public static void start() throws Exception {
        TestServer.start();
        web = WebClient.admin( "platform" );
    }

    @Test
    public void aTaskWithAHelpDeskTriggerAndJobIsSavedAndRunAndChangesTheTicket() throws Exception {
        // The factories must offer the help desk escalation job.
        assertTrue( web.post( "/api?method=taskplanner.factories", "" ).contains( "\"extensionName\":\"taskplanner.helpdesk.escalation\"" ) );
        // The id of the resource named "Resource", which the job below assigns.
        int resource = HDUsersAndGroups.getResourceId( Tasks.resource( "Resource" ) );
        String ticket = web.post( "/api/ticket/create", "{\"text\":\"The scanner is broken\",\"ticketFields\":{\"subject\":\"Scanner\"}}" );

        // Saved deactivated, so only the explicit run below executes it; the job names the ticket
        // and the target resource.
        String task = web.post( "/api?method=taskplanner.save", "{\"name\":\"Escalate\",\"activated\":false,"
                        + "\"triggers\":[{\"extensionName\":\"taskplanner.helpdesk\",\"properties\":{\"FilterType\":\"FilterTypeNone\"}}],"
                        + "\"jobs\":[{\"extensionName\":\"taskplanner.helpdesk.escalation\",\"properties\":{\"Ticket ID\":\"" + ticket
                        + "\",\"Resource.noCustomEntry\":\"" + resource + "\"}}]}" );
        // The save answer is passed unchanged as the body of the run and result calls.
        assertTrue( web.post( "/api?method=taskplanner.run", task ).contains( "\"errors\":[]" ) );

        // The run moved the ticket to the chosen resource.
        assertEquals( List.of( String.valueOf( resource ) ), TestServer.list( "SELECT ResID FROM tblAuftraege WHERE AufID=" + ticket ) );
        // The result marks the run as started by hand.
        assertTrue( web.post( "/api?method=taskplanner.result", task ).contains( "\"manual\":true" ) );
    }

    @Test
    public void aDashboardWidgetCountsTheOpenTicketsOfItsFilter() throws Exception {
        // nanoTime makes the word unique, so the filters count only the two tickets made here.
        String word = "gauge" + System.nanoTime();
        web.post( "/api/ticket/create", "{\"text\":\"The " + word + " is stuck\",\"ticketFields\":{\"subject\":\"Gauge\"}}" );
        String wrong = web.post( "/api/ticket/create", "{\"text\":\"The " + word + " is wrong\",\"ticketFields\":{\"subject\":\"Gauge\"}}" );
        // Action 2 is applied to one of the two tickets; with the status filter below it no longer
        // counts.
        web.post( "/api/ticket/" + wrong + "/apply", "{\"actionId\":\"2\",\"text\":\"Gauge replaced\"}" );

        assertTrue( web.post( "/api?method=dashboard.widgets", "" ).contains( "\"extensionName\":\"helpdesk.opentickets\"" ) );
        String data = openTickets( word );
        // The word alone still counts both tickets.
        assertTrue( data.contains( "\"value\":2}" ), data );
        // the widgets' preset filter names the status by its name
        String preset = "Status:<\\\"Completed\\\"";
        // Polled with the text it expects, so the answer is checked once the count of 1 shows.
        data = WebClient.poll( "\"value\":1}", () -> openTickets( preset + " " + word ) );
        assertTrue( data.contains( "\"value\":1}" ), data );
        // Without the word, the widget must count exactly the rows this query counts.
        String open = TestServer.list( "SELECT COUNT(*) FROM tblBuendel WHERE Status<300" ).get( 0 );
        data = openTickets( preset );
        assertTrue( data.contains( "\"value\":" + open + "}" ), open + " open: " + data );
    }

    @Test
    public void aDashboardWidgetGroupedByStatusNamesTheStatuses() throws Exception {
        web.post( "/api/ticket/create", "{\"text\":\"The lamp is dark\",\"ticketFields\":{\"subject\":\"Lamp\"}}" );
        // Groups all tickets by status id with an empty filter.
        String data = web.post( "/api?method=dashboard.widgetdata", "{\"widget\":\"helpdesk.ticketsgrouped\",\"settings\":{\"field1\":\"statusid\",\"ticketFilter\":\"\"}}" );
        // Groups must be labeled by status names such as "Request" and not by the raw id "0".
        assertTrue( data.contains( "\"Request\"" ) && !data.contains( "\"0\"" ), data );
    }

    @Test
    public void aDashboardTableOfTheResolutionSlaListsATicketClosedBeforeItsDeadline() throws Exception {
        String word = "sla" + System.nanoTime();
        int ticket;
        // Created through TicketManager so that the deadline can be set, one day ahead (86_400_000
        // ms).
        try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
            MutableTicketData data = new MutableTicketData();
            data.put( Tickets.FIELD_SUBJECT, "Printer" );
            data.put( Tickets.FIELD_DEADLINE, System.currentTimeMillis() + 86_400_000L );
            ticket = TicketManager.getManipulator().createTicket( ReaStepTextVO.of( "The " + word + " is empty", false ), data, null, ExtensionArguments.create() ).getID();
        }
        // Action 2 is applied well before that deadline.
        web.post( "/api/ticket/" + ticket + "/apply", "{\"actionId\":\"2\",\"text\":\"Refilled\"}" );

        String data = web.post( "/api?method=dashboard.widgetdata", "{\"widget\":\"helpdesk.opentickets\",\"settings\":{\"representation\":\"table\","
                        + "\"metric\":\"resolutionSla\",\"ticketFilter\":\"" + word + "\"}}" );
        // The table row for the ticket is expected as a null cell followed by "#" and its id.
        assertTrue( data.contains( "[null,\"#" + ticket + "\"]" ), data );
    }

    /**
     * The filter goes into the JSON unescaped, so its quotes must already be escaped. Example: the
     * preset's Java literal holds Status:<\"Completed\", which the JSON reads as
     * Status:<"Completed".
     */
    private static String openTickets( String filter ) throws Exception {
        return web.post( "/api?method=dashboard.widgetdata", "{\"widget\":\"helpdesk.opentickets\",\"settings\":{\"ticketFilter\":\"" + filter + "\"}}" );
    }

    @Test
    public void theCalendarGivesTheAppointmentOfATicket() throws Exception {
        // An appointment three days ahead, clear of other tickets' times.
        long appointment = System.currentTimeMillis() + 3 * 86_400_000L;
        int ticket;
        try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
            MutableTicketData data = new MutableTicketData();
            data.put( Tickets.FIELD_RESOURCE_GUID, Tasks.resource( "Resource" ) );
            ticket = TicketManager.getManipulator().createTicket( ReaStepTextVO.of( "Visit the customer", false ), data, null, ExtensionArguments.create() ).getID();
            // Action 5 and then action 10 are applied; the second carries the appointment as an
            // extension argument.
            TicketManager.getManipulator().applyAction( ticket, new MutableReaStepData(), ReaStepTextVO.of( "Accepted", false ), ActionManager.getInstance().get( 5 ), ExtensionArguments.create() );
            ExtensionArguments args = ExtensionArguments.create();
            args.put( ExtensionArguments.EXTARG_APPOINTMENT, appointment );
            TicketManager.getManipulator().applyAction( ticket, new MutableReaStepData(), ReaStepTextVO.of( "At the customer's", false ), ActionManager.getInstance().get( 10 ), args );
        }

        // A window of one hour before and after the appointment must contain the ticket's event,
        // with the id ticket plus "-T".
        String events = web.post( "/api?method=calendar.events", "{\"from\":" + (appointment - 3_600_000) + ",\"to\":" + (appointment + 3_600_000) + "}" );
        assertTrue( events.contains( "\"apiEventId\":\"" + ticket + "-T\"" ), events );
        // The hour after the window ends holds no event for this ticket.
        assertFalse( web.post( "/api?method=calendar.events", "{\"from\":" + (appointment + 3_600_000) + ",\"to\":" + (appointment + 7_200_000) + "}" ).contains( "\"" + ticket + "-T\"" ) );
    }

    @Test
    public void theDiagnosticsHandOutTheConnectorDump() throws Exception {
        // The dump list must offer the connector dump.
        assertTrue( web.post( "/api?method=diagnostics.dumps", "" ).contains( "\"key\":\"connectordump\"" ) );
        // The body is the JSON string naming the dump key.
        String dump = web.post( "/api?method=diagnostics.dump", "\"connectordump\"" );
        // The dump text must be whole, from its opening label to its closing line.
        assertTrue( dump.startsWith( "Connector dump: " ) && dump.endsWith( "End of Connector dump" ), dump );
    }
}
