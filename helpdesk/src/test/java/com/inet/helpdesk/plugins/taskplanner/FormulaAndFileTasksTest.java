/*
 * Builds tasks whose jobs run on each new ticket, creates tickets as a prepared administrator, and
 * checks the rows the result actions leave in the database. The run helper adds the trigger, jobs
 * and action and hands the task to Tasks.with. Inside, it creates one ticket per subject in the
 * owner's scope and polls the execution history until there is one run per ticket, failing on any
 * run error. The tests then read the outcome with SQL: comments written by an action, attachments
 * of an asset or a ticket, and the files of an answer mail.
 */
package com.inet.helpdesk.plugins.taskplanner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.inet.helpdesk.Tasks;
import com.inet.helpdesk.TestServer;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.MutableAssetData;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.id.GUID;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Tasks on new tickets whose jobs run through the reporting engine: the formula job, whose value decides by its
 * condition whether the result actions run and is written by them, and the ticket export job, whose file the result
 * action puts on an asset or a ticket or, with a report, into an answer mail.
 */
public class FormulaAndFileTasksTest {

    /**
     * ID of the administrator who owns every task and ticket here; set once in start and read by
     * every test.
     */
    private static GUID owner;

    @BeforeAll
    public static void start() throws Exception {
        TestServer.start();
        owner = TestServer.account( "formulaplanner", UserAccountType.Administrator ).getID();
        // The inventory read-write right lets the owner create the asset and attach files to it.
        UserManager.getInstance().updateUserPermissions( owner, Set.of( InventoryServerPlugin.INVENTORY_READ_WRITE ), Set.of() );
    }

    /** Adds a task that runs the jobs and the action on each new ticket, creates the tickets and waits for their runs. */
    private static int[] run( List<JobDefinition> jobs, ResultActionDefinition action, String... subjects ) throws Exception {
        // The task is named after the first job's extension name.
        TaskDefinition task = new TaskDefinition( jobs.get( 0 ).getExtensionName() );
        task.addTrigger( Tasks.onNewTicket() );
        jobs.forEach( task::addJob );
        task.addResultAction( action );
        return Tasks.with( task, owner, id -> {
            // Tickets are created while the owner is the current user, and the owner is also
            // written into each ticket's owner field.
            try( UserAccountScope scope = UserAccountScope.create( owner ) ) {
                int[] tickets = new int[subjects.length];
                for( int i = 0; i < subjects.length; i++ ) {
                    MutableTicketData data = new MutableTicketData();
                    data.put( Tickets.FIELD_SUBJECT, subjects[i] );
                    data.put( Tickets.FIELD_OWNER_GUID, owner );
                    tickets[i] = TicketManager.getManipulator().createTicket( ReaStepTextVO.of( "Something is broken", false ), data, null, null ).getID();
                }
                // Polls until the history holds at least as many runs as subjects, then gathers
                // the errors of all runs. Comparing with an empty list shows the errors themselves
                // when a run failed.
                assertEquals( List.of(), Tasks.poll( () -> TaskPlanner.getInstance().getTaskExecution( id ).getExecutionHistory().getLastExecutions(), runs -> runs.size() >= subjects.length )
                                .stream().flatMap( run -> run.getErrors().stream() ).toList() );
                return tickets;
            }
        } );
    }

    @Test
    public void theFormulasValueDecidesAndIsWrittenByTheAction() throws Exception {
        // Inside the formula a doubled quote stands for one quote, so the subject Printer "A"
        // makes the comparison true and Monitor makes it false.
        JobDefinition job = new JobDefinition( "taskplanner.helpdesk.formula", Map.of( "hdformula", "\"{ticket.subject}\" = \"Printer \"\"A\"\"\"" ) );
        // The action runs only when the formula's value is true, so the Monitor ticket gets no
        // entry.
        job.setCondition( new ConditionDefinition( Map.of( "VALUE_CONDITION", "true" ) ) );
        // [hdformula] in the message is replaced by the formula's value.
        int[] tickets = run( List.of( job ), new ResultActionDefinition( "result.applyactiontoticket", Map.of( "Ticket ID", "{Ticket ID}", "PROPERTY_ACTION_TO_APPLY", "-12",
                                                                                                   "prop_message", "Printer ticket: [hdformula]" ) ),
                             "Printer \"A\"", "Monitor" );
        // For ticket 42 the only row expected is "42 Printer ticket: true". The second ticket's id
        // is in the IN list to prove that it has none.
        assertEquals( List.of( tickets[0] + " Printer ticket: true" ),
                      TestServer.list( "SELECT CONCAT(BunID, ' ', was) FROM tblRealisierung WHERE AktID=-12 AND BunID IN (" + tickets[0] + "," + tickets[1] + ")" ) );
    }

    @Test
    public void theTicketExportIsAttachedToAnAsset() throws Exception {
        GUID asset;
        int assetId;
        try( UserAccountScope scope = UserAccountScope.create( owner ) ) {
            MutableAssetData data = new MutableAssetData();
            // The nanoTime suffix gives each run an asset name of its own.
            data.put( AssetFields.FIELD_NAME, "Laptop" + System.nanoTime() );
            data.put( AssetFields.FIELD_TYPE, 1 );
            asset = AssetManager.getInstance().createAsset( data ).getId();
            // The attachment rows refer to the asset by its integer id, while the action takes its
            // GUID.
            assetId = AssetManager.getInstance().getAsset( asset ).getIntID();
        }
        int[] tickets = run( List.of( new JobDefinition( "ticketlist.export.job", Map.of( "Ticket ID", "{Ticket ID}", "exportType", "noattachments" ) ) ),
                             new ResultActionDefinition( "result.helpdesk.inventory.addattachment", Map.of( "assetId", asset.toString() ) ), "Laptop export" );
        // CONCAT turns the length check into 1 or 0, so ticket 42 yields "42.zip 1": the export is
        // named after the ticket and is not empty.
        assertEquals( List.of( tickets[0] + ".zip 1" ), TestServer.list( "SELECT CONCAT(a.fileName, ' ', f.filelength > 0) FROM tblAttachments a JOIN tblAttachmentFiles f "
                        + "ON f.attachmentFileId = a.attachmentFileId WHERE a.type = 2 AND a.ownerId = " + assetId ) );
    }

    /** A ticket ID of the "add attachment" action whose ticket is gone is skipped; the next ticket still gets the file. */
    @Test
    public void theAttachActionSkipsATicketThatIsGone() throws Exception {
        // For ticket 42 the ID list reads "2147483647,42", and its first entry must be skipped
        // without stopping the second.
        int[] tickets = run( List.of( new JobDefinition( "ticketlist.export.job", Map.of( "Ticket ID", "{Ticket ID}", "exportType", "noattachments" ) ) ),
                             new ResultActionDefinition( "result.addattachment", Map.of( "Ticket ID", Integer.MAX_VALUE + ",{Ticket ID}" ) ), "Attach behind a gone ticket" );
        // Only the created ticket gets the export, named "42.zip" for ticket 42.
        assertEquals( List.of( tickets[0] + ".zip" ), TestServer.list( "SELECT fileName FROM tblAttachments WHERE type = 1 AND ownerId = " + tickets[0] ) );
    }

    /** The answer mail of "Apply action to ticket" names each job's file by its own name: the report and the ticket export. */
    @Test
    public void theAnswerMailNamesEachJobFileByItsOwnName() throws Exception {
        // A GreenMail SMTP server receives the answer mail and is stopped in finally so it does
        // not outlive the test.
        GreenMail mailServer = TestServer.mailServer( new ServerSetup[] { ServerSetupTest.SMTP } );
        try {
            // The prompt passes the new ticket's ID to the report, and report.title with
            // export_fmt pdf names its file "Ticket report.pdf".
            JobDefinition report = new JobDefinition( "report", new HashMap<>( Map.of( "reports", "drive:/Auftrag_detail.rpt", "export_fmt", "pdf", "report.title", "Ticket report",
                            "prompts", "[{\"key\":\"ticketid\",\"displayName\":\"ticketid\",\"value\":\"{Ticket ID}\",\"type\":6}]" ) ) );
            JobDefinition export = new JobDefinition( "ticketlist.export.job", Map.of( "Ticket ID", "{Ticket ID}", "exportType", "noattachments" ) );
            // filenameformat "[filename]" lets each attached file keep the name its job gave it.
            int[] tickets = run( List.of( report, export ), new ResultActionDefinition( "result.applyactiontoticket", Map.of( "Ticket ID", "{Ticket ID}", "PROPERTY_ACTION_TO_APPLY", "-7",
                            "prop_receiver", "customer@localhost", "prop_message", "Your files", "prop_attach_files", "true", "filenameformat", "[filename]" ) ), "Answer with files" );
            // ORDER BY fileName puts the digit-led zip before the report, e.g. "42.zip" then
            // "Ticket report.pdf" for ticket 42.
            assertEquals( List.of( tickets[0] + ".zip", "Ticket report.pdf" ), TestServer.list( "SELECT fileName FROM tblAttachments WHERE type = 1 AND ownerId = " + tickets[0] + " ORDER BY fileName" ) );
        } finally {
            mailServer.stop();
        }
    }
}
