/*
 * Runs the help desk's trigger, series and job extensions through the task planner against the
 * test server. Most tests activate a task, create a ticket and then check a database query for the
 * expected rows. Tasks.await and Tasks.with take the task and the owner's ID, and the work done
 * inside them fires or observes the run. Some parts are also built directly: the series is
 * iterated on the test thread, its factory is asked for a summary, and a job constructor is given
 * an unresolved placeholder.
 */
package com.inet.helpdesk.plugins.taskplanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.helpdesk.Tasks;
import com.inet.helpdesk.TestServer;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationManager;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationVO;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextManager;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.plugins.taskplanner.server.job.changeclassification.ChangeClassificationJob;
import com.inet.helpdesk.plugins.taskplanner.server.series.ticketswithstatus.TicketsWithStatusSeries;
import com.inet.helpdesk.plugins.taskplanner.server.series.ticketswithstatus.TicketsWithStatusSeriesFactory;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;

/**
 * The help desk's task planner parts as the task planner runs a task: the trigger on new tickets and the series of
 * tickets with a status hand the tickets to the jobs that change the classification, escalate to a resource and add an
 * auto text to the request.
 */
public class HelpDeskTaskPlannerJobsTest {

    /**
     * Administrator account that owns all tasks here; its ID goes to every task run and its user
     * id to the auto text.
     */
    private static UserAccount owner;

    @BeforeAll
    public static void start() throws Exception {
        TestServer.start();
        owner = TestServer.account( "planner", UserAccountType.Administrator );
    }

    @Test
    public void newTicketTriggerRunsTheClassificationJob() throws Exception {
        // add returns the new classification's id, which the job and the queries use as a string.
        int classification = ClassificationManager.getInstance().add( new ClassificationVO( -1, "Hardware", "", null ) );
        TaskDefinition task = new TaskDefinition( "classify" );
        task.addTrigger( Tasks.onNewTicket() );
        Map<String, String> job = new HashMap<>();
        // {Ticket ID} is resolved in each run to the ID of the ticket that fired the trigger.
        job.put( "Ticket ID", "{Ticket ID}" );
        job.put( Tickets.FIELD_CLASSIFICATION_ID.getKey(), String.valueOf( classification ) );
        task.addJob( new JobDefinition( "taskplanner.helpdesk.change-classification", job ) );

        // A one-element array, since the lambda cannot assign a local variable; it carries the ID
        // of the ticket created inside the lambda.
        int[] ticket = new int[1];
        // The query expects exactly one ticket with the new classification, which only this test
        // uses.
        Tasks.await( task, owner.getID(), () -> ticket[0] = Tasks.ticket( "Classify me", new MutableTicketData() ),
                     "SELECT COUNT(*) FROM tblAuftraege WHERE KlaID=" + classification, List.of( "1" ) );
        // Checks that the classified ticket is the one created, not some other ticket.
        assertEquals( List.of( String.valueOf( classification ) ), TestServer.list( "SELECT KlaID FROM tblAuftraege WHERE AufID=" + ticket[0] ) );
    }

    @Test
    public void newTicketTriggerWithTheIdentifierAsSecondFilterRunsTheJob() throws Exception {
        int classification = ClassificationManager.getInstance().add( new ClassificationVO( -1, "Identified", "", null ) );
        TriggerDefinition trigger = new TriggerDefinition( "taskplanner.helpdesk" );
        // The first filter matches the subject "Identify me".
        trigger.setProperty( "FilterType", Tickets.FIELD_SUBJECT.getKey() );
        trigger.setProperty( "fflg." + Tickets.FIELD_SUBJECT.getKey(), "Identify me" );
        // SecondFilterAnd requires both filters to match, so the ticket must also carry the
        // identifier INC-7.
        trigger.setProperty( "SecondFilterAndOrNone", "SecondFilterAnd" );
        trigger.setProperty( "Second.FilterType", Tickets.FIELD_IDENTIFIER.getKey() );
        trigger.setProperty( "fflg.Second." + Tickets.FIELD_IDENTIFIER.getKey(), "INC-7" );
        TaskDefinition task = new TaskDefinition( "identified" );
        task.addTrigger( trigger );
        Map<String, String> job = new HashMap<>();
        job.put( "Ticket ID", "{Ticket ID}" );
        job.put( Tickets.FIELD_CLASSIFICATION_ID.getKey(), String.valueOf( classification ) );
        task.addJob( new JobDefinition( "taskplanner.helpdesk.change-classification", job ) );

        MutableTicketData data = new MutableTicketData();
        // The ticket has both the subject and the identifier, so a count of 1 shows that the
        // combined filter let the job run.
        data.put( Tickets.FIELD_IDENTIFIER, "INC-7" );
        Tasks.await( task, owner.getID(), () -> Tasks.ticket( "Identify me", data ), "SELECT COUNT(*) FROM tblAuftraege WHERE KlaID=" + classification, List.of( "1" ) );
    }

    @Test
    public void newTicketTriggerEndsItsTimerThreadAfterTheRun() throws Exception {
        // Timer threads that exist before the task are ignored, so only threads started by this
        // run count.
        Set<Thread> before = timerThreads();
        TaskDefinition task = new TaskDefinition( "timer" );
        task.addTrigger( Tasks.onNewTicket() );
        Set<Thread> left = Tasks.with( task, owner.getID(), id -> {
            Thread.sleep( 50 ); // the events of a task count from the millisecond after it was activated
            Tasks.ticket( "Time me", new MutableTicketData() );
            // Waits for the first run and asserts that exactly one run happened for the one
            // ticket.
            assertEquals( 1, Tasks.poll( () -> TaskPlanner.getInstance().getTaskExecution( id ).getExecutionHistory().getLastExecutions().size(), runs -> runs >= 1 ) );
            // Polls until no new runTrigger thread is alive and returns the set it ends with; a
            // nonempty set means a thread outlived the run.
            return Tasks.poll( () -> timerThreads().stream().filter( t -> !before.contains( t ) ).collect( Collectors.toSet() ), Set::isEmpty );
        } );
        assertEquals( Set.of(), left );
    }

    /** @return the live timer threads of the triggers */
    private static Set<Thread> timerThreads() {
        // Trigger timer threads are recognised by their name, "runTrigger".
        return Thread.getAllStackTraces().keySet().stream().filter( t -> "runTrigger".equals( t.getName() ) ).collect( Collectors.toSet() );
    }

    @Test
    public void seriesOfTicketsWithStatusEscalatesThemToAResource() throws Exception {
        GUID secondLevel = Tasks.resource( "Second level" );
        // This ticket exists before the task, so only the series can hand it to the job; the
        // trigger fires on a later ticket.
        int ticket = Tasks.ticket( "Escalate me", new MutableTicketData() );
        TaskDefinition task = new TaskDefinition( "escalate" );
        task.addTrigger( Tasks.onNewTicket() );
        Map<String, String> series = new HashMap<>();
        // No specific statuses and no filter type, so the series is narrowed neither by status nor
        // by a field filter.
        series.put( "specificStatuses", "false" );
        series.put( "FilterType", "FilterTypeNone" );
        task.setSeries( new SeriesDefinition( "series.helpdesk.tickets-with-status", series ) );
        Map<String, String> job = new HashMap<>();
        job.put( "Ticket ID", "{Ticket ID}" );
        // The job takes the resource's integer id, looked up from its GUID.
        job.put( "Resource.noCustomEntry", String.valueOf( HDUsersAndGroups.getResourceId( secondLevel ) ) );
        task.addJob( new JobDefinition( "taskplanner.helpdesk.escalation", job ) );

        // Creating another ticket fires the trigger, and the query expects the earlier ticket to
        // carry the resource's id.
        Tasks.await( task, owner.getID(), () -> Tasks.ticket( "Another ticket", new MutableTicketData() ),
                     "SELECT COUNT(*) FROM tblAuftraege WHERE AufID=" + ticket + " AND ResID=" + HDUsersAndGroups.getResourceId( secondLevel ), List.of( "1" ) );
    }

    @Test
    public void seriesOfTicketsWithStatusReadAfterItsStartGivesTheTicketsOfTheOwner() throws Exception {
        // Created before the series is read, so it must be among the series' entries.
        int ticket = Tasks.ticket( "Read me later", new MutableTicketData() );
        Map<String, String> series = new HashMap<>();
        series.put( "specificStatuses", "false" );
        series.put( "FilterType", "FilterTypeNone" );
        SeriesDefinition definition = new SeriesDefinition( "series.helpdesk.tickets-with-status", series );
        TaskDefinition task = new TaskDefinition( "read later" );
        task.setSeries( definition );

        // the series is read on this thread, where no user is signed in
        List<String> ids = Tasks.with( task, owner.getID(), id -> {
            List<String> read = new ArrayList<>();
            // The series is built directly with the task's ID and an empty list, and iterated as
            // maps of field values.
            for( Map<String, String> entry : new TicketsWithStatusSeries( definition, id, Collections.emptyList() ) ) {
                // The ticket ID is trimmed before it is compared with String.valueOf of the
                // ticket.
                read.add( entry.get( "Ticket ID" ).trim() );
            }
            return read;
        } );
        assertTrue( ids.contains( String.valueOf( ticket ) ), ids.toString() );
    }

    @Test
    public void summaryOfTicketsWithStatusBeforeTheFactoryGaveItsFields() {
        Map<String, String> series = new HashMap<>();
        series.put( "specificStatuses", "false" );
        series.put( "FilterType", "FilterTypeNone" );
        // The summary is asked for straight from a definition, without the factory having given
        // its fields first; its first entry must still read "For each ticket...".
        assertEquals( "For each ticket...", new TicketsWithStatusSeriesFactory().getSummary( new SeriesDefinition( "series.helpdesk.tickets-with-status", series ) )
                        .getEntries().get( 0 ).getValue() );
    }

    @Test
    public void newTicketTriggerAddsTheAutoTextToTheRequest() throws Exception {
        // Registers the auto text "Received" for the owner so the job can find it by that name.
        ServerPluginManager.getInstance().getSingleInstance( AutoTextManager.class )
                        .add( AutoTextVO.of( -1, HDUsersAndGroups.getUserID( owner ), "Received", 0, "We have received your request.", null, null, null ) );
        TaskDefinition task = new TaskDefinition( "confirm" );
        task.addTrigger( Tasks.onNewTicket() );
        Map<String, String> job = new HashMap<>();
        job.put( "Ticket ID", "{Ticket ID}" );
        job.put( "AutoText", "Received" );
        // The prefix is expected in the request text between the ticket's text and the auto text.
        job.put( "AutoTextPrefix", "Automatic answer" );
        task.addJob( new JobDefinition( "taskplanner.helpdesk.addtexttorequest", job ) );

        int[] ticket = new int[1];
        // The LIKE pattern fixes the order: the ticket's text, then the prefix, then the auto
        // text.
        Tasks.await( task, owner.getID(), () -> ticket[0] = Tasks.ticket( "Confirm me", new MutableTicketData() ),
                     "SELECT COUNT(*) FROM tblRealisierung WHERE AktID=4 AND was LIKE '%Text of Confirm me%Automatic answer%We have received your request.%'", List.of( "1" ) );
    }

    @Test
    public void aJobWhoseTicketPlaceholderIsNotResolvedIsRefused() {
        Map<String, String> job = new HashMap<>();
        job.put( "Ticket ID", "{Ticket ID}" );
        // The classification value is not under test here; only the unresolved ticket ID is.
        job.put( Tickets.FIELD_CLASSIFICATION_ID.getKey(), "0" );
        // A definition whose placeholder was never resolved still holds "{Ticket ID}", and the
        // job's constructor refuses it with an IllegalArgumentException.
        assertThrows( IllegalArgumentException.class, () -> new ChangeClassificationJob( new JobDefinition( "taskplanner.helpdesk.change-classification", job ), null ) );
    }
}
