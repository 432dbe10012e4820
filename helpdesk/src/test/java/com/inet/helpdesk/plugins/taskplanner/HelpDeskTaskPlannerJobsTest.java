package com.inet.helpdesk.plugins.taskplanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationManager;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.id.GUID;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;

/**
 * The help desk's task planner parts as a task runs them: a series finds the tickets, a job changes them.
 */
public class HelpDeskTaskPlannerJobsTest {

    @BeforeAll
    public static void start() throws Exception {
        PluginTestServer.start();
    }

    private static int ticket( String subject ) {
        try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
            MutableTicketData data = new MutableTicketData();
            data.put( Tickets.FIELD_SUBJECT, subject );
            return TicketManager.getManipulator().createTicket( ReaStepTextVO.of( "Text of " + subject, false ), data, null, null ).getID();
        }
    }

    /** Adds the task, waits until the query gives the expected rows and removes the task. */
    private static void awaitTask( TaskDefinition task, Runnable cause, String sql, List<String> expected ) throws Exception {
        GUID id = TaskPlanner.getInstance().addTask( task, PluginTestServer.account( "planner", UserAccountType.Administrator ).getID() );
        try {
            cause.run();
            long end = System.currentTimeMillis() + 20_000;
            while( !expected.equals( PluginTestServer.query( sql ) ) && System.currentTimeMillis() < end ) {
                Thread.sleep( 200 );
            }
            assertEquals( expected, PluginTestServer.query( sql ) );
        } finally {
            TaskPlanner.getInstance().removeTask( id );
        }
    }

    @Test
    public void newTicketTriggerRunsTheClassificationJob() throws Exception {
        int classification = ClassificationManager.getInstance().add( new ClassificationVO( -1, "Hardware", "", null ) );
        TaskDefinition task = new TaskDefinition( "classify" );
        TriggerDefinition trigger = new TriggerDefinition( "taskplanner.helpdesk" );
        trigger.setProperty( "FilterType", "FilterTypeNone" );
        task.addTrigger( trigger );
        Map<String, String> job = new HashMap<>();
        job.put( "Ticket ID", "{Ticket ID}" );
        job.put( Tickets.FIELD_CLASSIFICATION_ID.getKey(), String.valueOf( classification ) );
        task.addJob( new JobDefinition( "taskplanner.helpdesk.change-classification", job ) );

        int[] ticket = new int[1];
        awaitTask( task, () -> ticket[0] = ticket( "Classify me" ), "SELECT COUNT(*) FROM tblAuftraege WHERE KlaID=" + classification, List.of( "1" ) );
        assertEquals( List.of( String.valueOf( classification ) ), PluginTestServer.query( "SELECT KlaID FROM tblAuftraege WHERE AufID=" + ticket[0] ) );
    }
}
