/*
 * Drives ticket processes on the server side. Tests build small processes from Activity and
 * ActivityTransition objects and register them with TicketProcessManager. They then create tickets
 * and apply actions through TicketManager's manipulator, and check the ticket attributes and the
 * rows in tblRealisierung. Most of this work runs inside a privileged UserAccountScope that
 * try-with-resources closes. One test fakes old process columns with raw SQL and reruns the
 * migration setup step, and another exports and deletes a process over the web client. Each test
 * makes its own GUIDs, processes and tickets.
 */
package com.inet.helpdesk.plugins.ticketprocess.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.TestServer;
import com.inet.helpdesk.WebClient;
import com.inet.helpdesk.plugins.ticketprocess.server.api.ActivityTransitionAction;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.Activity;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ActivityTransition;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ProcessTicketData;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.SetupStep;
import com.inet.usersandgroups.api.user.UserAccountScope;

/**
 * A ticket process as a supporter runs it: the process starts on a ticket at its first activity, and the transition
 * to the finishing activity takes it off the ticket again. On the settings page a process is exported and deleted.
 */
public class TicketProcessJobTest {

    @BeforeAll
    public static void start() throws Exception {
        // Starts the server once, before any test runs.
        TestServer.start();
    }

    @Test
    public void startsOnATicketAndFinishesWithTheTransition() throws Exception {
        // Every manager and manipulator call in this test runs inside the privileged scope, which
        // is closed when the block ends.
        try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
            TicketProcessManager manager = ServerPluginManager.getInstance().getSingleInstance( TicketProcessManager.class );
            GUID check = GUID.generateNew();
            GUID finish = GUID.generateNew();
            // "Check" is a standard activity whose one transition, labelled "Checked", leads to
            // finish through action -36. "Finish" is a FinishProcess activity with no transitions.
            List<Activity> activities = List.of(
                new Activity( check, null, Activity.Type.Standard, Collections.emptyList(), List.of( new ActivityTransition( finish, "Checked", -36 ) ), "Check", "",
                              List.of( -12 ), new ProcessTicketData() ),
                new Activity( finish, null, Activity.Type.FinishProcess, Collections.emptyList(), Collections.emptyList(), "Finish", "", Collections.emptyList(),
                              new ProcessTicketData() ) );
            // The fifth argument makes check the activity the process starts at.
            TicketProcess process = new TicketProcess( GUID.generateNew(), "Check the order", "", activities, check, Collections.emptyList(),
                                                       TicketProcess.AdditionalResourceAccess.NONE, false );
            manager.createProcess( process );

            MutableTicketData data = new MutableTicketData();
            data.put( Tickets.FIELD_SUBJECT, "Order" );
            // Creates a ticket with a subject and a first text. The number from getID is used by
            // every later call.
            int ticket = TicketManager.getManipulator().createTicket( ReaStepTextVO.of( "Please order a mouse", false ), data, null, null ).getID();
            // Starts the process by applying an action and passing the process as an extension
            // argument. toActiveProcessWithoutModifications turns the stored definition into the
            // active form that the ticket carries.
            TicketManager.getManipulator().applyAction( ticket, new MutableReaStepData(), ReaStepTextVO.of( "Process started", false ),
                                                        ActionManager.getInstance().get( TicketProcessManager.ACTION_APPLY_PROCESS ),
                                                        ExtensionArguments.ofSingleArg( TicketProcessManager.EXT_ARG_PROCESS_TO_START, manager.getProcess( process.getId() ).toActiveProcessWithoutModifications() ) );
            TicketVO started = TicketManager.getReader().getTicket( ticket );
            // After the start, the process attribute holds the process and the activity attribute
            // holds the id of the start activity.
            assertEquals( process.getId(), started.getAttribute( TicketProcessManager.ATTRIBUTE_PROCESS ).getId() );
            assertEquals( check, started.getAttribute( TicketProcessManager.ATTRIBUTE_ACTIVITY ) );

            // The transition and the process given to the action both come from the ticket's own
            // copy of the process.
            TicketProcess active = started.getAttribute( TicketProcessManager.ATTRIBUTE_PROCESS );
            // Check has one transition, so get(0) is the one leading to finish.
            ActivityTransition transition = active.getActivities().stream().filter( a -> a.getId().equals( check ) ).findFirst().get().getFollowUpActivities().get( 0 );
            // Wraps action -36 together with the transition and the active process, so that
            // applying it moves the ticket to finish.
            TicketManager.getManipulator().applyAction( ticket, new MutableReaStepData(), ReaStepTextVO.of( "Order checked", false ),
                                                        new ActivityTransitionAction( ActionManager.getInstance().get( -36 ), transition, active ), ExtensionArguments.create() );
            TicketVO finished = TicketManager.getReader().getTicket( ticket );
            // Reaching the FinishProcess activity removes the process from the ticket.
            assertNull( finished.getAttribute( TicketProcessManager.ATTRIBUTE_PROCESS ) );
            // CONCAT_WS joins each step's action id and text, in ReaID order, and leaves out rows
            // with AktID 4. It skips a null text, so the row expected as "-34" alone has no text.
            assertEquals( List.of( "-19 Process started", "-36 Order checked", "-34" ),
                          TestServer.list( "SELECT CONCAT_WS(' ', AktID, was) FROM tblRealisierung WHERE BunID=" + ticket + " AND AktID<>4 ORDER BY ReaID" ) );
        }
    }

    @Test
    public void aProcessWhoseTransitionUsesAnInternalActionDoesNotStart() throws Exception {
        try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
            TicketProcessManager manager = ServerPluginManager.getInstance().getSingleInstance( TicketProcessManager.class );
            GUID check = GUID.generateNew();
            GUID finish = GUID.generateNew();
            // Same shape as the first test, but this transition uses action -31.
            List<Activity> activities = List.of(
                new Activity( check, null, Activity.Type.Standard, Collections.emptyList(), List.of( new ActivityTransition( finish, "Renamed", -31 ) ), "Check", "",
                              List.of( -12 ), new ProcessTicketData() ),
                new Activity( finish, null, Activity.Type.FinishProcess, Collections.emptyList(), Collections.emptyList(), "Finish", "", Collections.emptyList(),
                              new ProcessTicketData() ) );
            TicketProcess process = new TicketProcess( GUID.generateNew(), "Rename the order", "", activities, check, Collections.emptyList(),
                                                       TicketProcess.AdditionalResourceAccess.NONE, false );
            manager.createProcess( process );
            int ticket = TicketManager.getManipulator().createTicket( ReaStepTextVO.of( "Please order a keyboard", false ), new MutableTicketData(), null, null ).getID();

            // Applying the start action must throw IllegalArgumentException.
            assertThrows( IllegalArgumentException.class, () -> TicketManager.getManipulator().applyAction( ticket, new MutableReaStepData(), ReaStepTextVO.of( "Start", false ),
                                                        ActionManager.getInstance().get( TicketProcessManager.ACTION_APPLY_PROCESS ),
                                                        ExtensionArguments.ofSingleArg( TicketProcessManager.EXT_ARG_PROCESS_TO_START, manager.getProcess( process.getId() ).toActiveProcessWithoutModifications() ) ) );
            // After the failed start the ticket still has no process.
            assertNull( TicketManager.getReader().getTicket( ticket ).getAttribute( TicketProcessManager.ATTRIBUTE_PROCESS ) );
        }
    }

    @Test
    public void deletingAnActionTakesItsTransitionOutOfTheProcess() throws Exception {
        try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
            TicketProcessManager manager = ServerPluginManager.getInstance().getSingleInstance( TicketProcessManager.class );
            // The new action takes over the status of action -36.
            int status = ActionManager.getInstance().get( -36 ).getStatusID();
            // add returns the id of the new action, and the first transition then uses that id.
            int approve = ActionManager.getInstance().add( new ActionVO( -1, "Approve the order", status, false, 0, 0, 0, false, 0, false ) );
            GUID check = GUID.generateNew();
            GUID finish = GUID.generateNew();
            // Check has two transitions to finish: one through the new action and one through -36.
            List<Activity> activities = List.of(
                new Activity( check, null, Activity.Type.Standard, Collections.emptyList(),
                              List.of( new ActivityTransition( finish, "Approved", approve ), new ActivityTransition( finish, "Checked", -36 ) ), "Check", "",
                              List.of( -12 ), new ProcessTicketData() ),
                new Activity( finish, null, Activity.Type.FinishProcess, Collections.emptyList(), Collections.emptyList(), "Finish", "", Collections.emptyList(),
                              new ProcessTicketData() ) );
            TicketProcess process = new TicketProcess( GUID.generateNew(), "Approve the order", "", activities, check, Collections.emptyList(),
                                                       TicketProcess.AdditionalResourceAccess.NONE, false );
            manager.createProcess( process );

            // Updates the new action with the same values, except that the eighth constructor
            // argument becomes true.
            ActionManager.getInstance().update( new ActionVO( approve, "Approve the order", status, false, 0, 0, 0, true, 0, false ) );
            // Reads the process back from the manager, so the check sees the stored state and not
            // the local object.
            List<Integer> left = manager.getProcess( process.getId() ).getActivity( check ).getFollowUpActivities().stream().map( ActivityTransition::getActionid ).toList();
            // Only the transition through -36 may remain.
            assertEquals( List.of( -36 ), left );
        }
    }

    @Test
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public void theMigrationRunAgainGivesTheBundleTheProcessThatTheFirstRunMigrated() throws Exception {
        GUID order = GUID.generateNew();
        // A single activity serves as both the start activity and a FinishProcess activity.
        TicketProcess migrated = new TicketProcess( GUID.generateNew(), "Old order", "", List.of(
            new Activity( order, null, Activity.Type.FinishProcess, Collections.emptyList(), Collections.emptyList(), "Order", "", List.of( -12 ), new ProcessTicketData() ) ),
                                                    order, Collections.emptyList(), TicketProcess.AdditionalResourceAccess.NONE, false );
        // The scope, connection and statement are closed in reverse order at the end of the block.
        try( UserAccountScope scope = UserAccountScope.createPrivileged(); Connection con = TestServer.connect(); Statement st = con.createStatement() ) {
            ServerPluginManager.getInstance().getSingleInstance( TicketProcessManager.class ).createProcess( migrated );
            int ticket = TicketManager.getManipulator().createTicket( ReaStepTextVO.of( "Please order a cable", false ), new MutableTicketData(), null, null ).getID();
            // the old process columns, as the first run left them
            st.execute( "CREATE TABLE tblProzesse (ProID INT, Name VARCHAR(255), Data TEXT, geloescht INT)" );
            // Inserts one old process with id 1, named 'Old order', whose JSON holds a single
            // start task "Order" and which is not marked deleted.
            st.execute( "INSERT INTO tblProzesse VALUES (1, 'Old order', '{\"isValid\":true,\"name\":\"Old order\",\"tasks\":[{\"name\":\"Order\",\"start\":true,\"actions\":[]}]}', 0)" );
            st.execute( "ALTER TABLE tblBuendel ADD ProID INT, ADD Task VARCHAR(255)" );
            // Links the ticket to old process 1 and task 'Order'. These match the name of the
            // process created above and its activity's name.
            PreparedStatement update = con.prepareStatement( "UPDATE tblBuendel SET ProID=1, Task='Order' WHERE BunID=?" );
            update.setInt( 1, ticket );
            update.executeUpdate();
            // Finds the migration step by its key. If no such step is registered, get throws
            // NoSuchElementException.
            SetupStep step = ServerPluginManager.getInstance().get( SetupStep.class ).stream().filter( s -> s.stepKey().getKey().equals( "ticketprocess.migration" ) ).findFirst().get();
            try {
                // Runs the step with an empty configuration, as a second run of the migration.
                step.execute( new EmptyStepConfig(), new HashMap<>() );
            } finally {
                // The finally block removes the fake table and columns even if the step throws, so
                // the schema is the same for later tests.
                st.execute( "DROP TABLE IF EXISTS tblProzesse" );
                st.execute( "ALTER TABLE tblBuendel DROP COLUMN IF EXISTS ProID, DROP COLUMN IF EXISTS Task" );
            }
            TicketVO migratedTicket = TicketManager.getReader().getTicket( ticket );
            // The ticket must now carry the process created before the run, not a new one, and
            // stand at its only activity.
            assertEquals( migrated.getId(), migratedTicket.getAttribute( TicketProcessManager.ATTRIBUTE_PROCESS ).getId() );
            assertEquals( order, migratedTicket.getAttribute( TicketProcessManager.ATTRIBUTE_ACTIVITY ) );
        }
    }

    @Test
    public void aProcessIsExportedAndDeletedOnTheSettingsPage() throws Exception {
        GUID approve = GUID.generateNew();
        TicketProcess process = new TicketProcess( GUID.generateNew(), "Order approval", "", List.of(
            new Activity( approve, null, Activity.Type.FinishProcess, Collections.emptyList(), Collections.emptyList(), "Approve", "", List.of( -12 ), new ProcessTicketData() ) ),
                                                   approve, Collections.emptyList(), TicketProcess.AdditionalResourceAccess.NONE, false );
        try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
            // The process is created inside a scope that closes before the web calls, so the rest
            // of the test runs only as the admin client.
            ServerPluginManager.getInstance().getSingleInstance( TicketProcessManager.class ).createProcess( process );
        }
        WebClient web = WebClient.admin( "processeditor" );
        // The downloaded bytes are decoded as UTF-8 before the text checks.
        String exported = new String( web.download( "/api?method=ticketprocess.downloadprocess&processid=" + process.getId() ), StandardCharsets.UTF_8 );
        // The export must begin with the id and then the name, in that order, and must contain the
        // activity's name.
        assertTrue( exported.startsWith( "{\"id\":\"" + process.getId() + "\",\"name\":\"Order approval\"" ) && exported.contains( "\"name\":\"Approve\"" ), exported );

        // This count query runs once before and once after the delete.
        String stored = "SELECT COUNT(*) FROM tblTicketProcesses WHERE UUID='" + process.getId() + "'";
        assertEquals( List.of( "1" ), TestServer.list( stored ) );
        web.call( "/api", "ticketprocess.deleteprocess", "{\"processId\":\"" + process.getId() + "\"}" );
        // The delete removes the database row.
        assertEquals( List.of( "0" ), TestServer.list( stored ) );
        // The REST API then answers 404 for the deleted process.
        assertEquals( 404, web.send( "GET", "/api/helpdesk/processes/" + process.getId(), null ).statusCode() );
    }
}
