package com.inet.helpdesk.plugins.taskplanner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.helpdesk.TestServer;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationManager;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.template.TaskTemplateDefinition;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;

/**
 * The task templates of the help desk, made into tasks as they are, fire on a matching ticket and change it.
 */
public class TaskTemplatesTest {

    private static UserAccount owner;

    @BeforeAll
    public static void start() throws Exception {
        TestServer.start();
        owner = TestServer.account( "templater", UserAccountType.Administrator );
    }

    /** @return a new task with the parts of the template */
    private static TaskDefinition fromTemplate( String key ) {
        TaskTemplateDefinition template = ServerPluginManager.getInstance().get( TaskTemplateDefinition.class ).stream().filter( t -> key.equals( t.getKey() ) ).findFirst().get();
        TaskDefinition task = new TaskDefinition( template.getTitle() );
        template.getTaskDefinition().getTriggers().forEach( t -> task.addTrigger( t.copyDefinition() ) );
        template.getTaskDefinition().getJobs().forEach( j -> task.addJob( j.copyDefinition() ) );
        template.getTaskDefinition().getResultActions().forEach( a -> task.addResultAction( a.copyDefinition() ) );
        return task;
    }

    private static int ticket( String subject, MutableTicketData data ) {
        try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
            data.put( Tickets.FIELD_SUBJECT, subject );
            return TicketManager.getManipulator().createTicket( ReaStepTextVO.of( "Text of " + subject, false ), data, null, null ).getID();
        }
    }

    /** Adds the task, lets the cause happen, waits until the query gives the expected rows and removes the task. */
    private static void awaitTask( TaskDefinition task, Runnable cause, String sql, List<String> expected ) throws Exception {
        GUID id = TaskPlanner.getInstance().addTask( task, owner.getID() );
        try {
            cause.run();
            long end = System.currentTimeMillis() + 20_000;
            while( !expected.equals( TestServer.list( sql ) ) && System.currentTimeMillis() < end ) {
                Thread.sleep( 200 );
            }
            assertEquals( expected, TestServer.list( sql ) );
        } finally {
            TaskPlanner.getInstance().removeTask( id );
        }
    }

    @Test
    public void ticketStatusTemplateResetsTheClassificationOfATicketAtWork() throws Exception {
        MutableTicketData data = new MutableTicketData();
        data.put( Tickets.FIELD_CLASSIFICATION_ID, ClassificationManager.getInstance().add( new ClassificationVO( -1, "Printers", "", null ) ) );
        try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
            data.put( Tickets.FIELD_RESOURCE_GUID, UserGroupManager.getInstance().createGroup( "Printer team " + System.nanoTime(), HDUsersAndGroups.RESOURCE, null ) );
        }
        int ticket = ticket( "At work soon", data );
        awaitTask( fromTemplate( "KEY_SET_CLASSIFICATION_WHEN_TICKET_STATUS" ), () -> {
            try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
                TicketManager.getManipulator().applyAction( ticket, new MutableReaStepData(), ReaStepTextVO.of( "Authorized", false ), ActionManager.getInstance().get( 5 ), null );
                TicketManager.getManipulator().applyAction( ticket, new MutableReaStepData(), ReaStepTextVO.of( "Working on it", false ), ActionManager.getInstance().get( 1 ), null );
            }
        }, "SELECT KlaID FROM tblAuftraege WHERE AufID=" + ticket, List.of( "0" ) );
    }

    @Test
    public void subjectPrefixTemplateChangesTheSubjectOfATicketWithTheHighestPriority() throws Exception {
        TaskDefinition task = fromTemplate( "KEY_SET_SUBJECT_PREFIX" );
        String priority = task.getTriggers().get( 0 ).getProperties().get( "fflg." + Tickets.FIELD_PRIORITY_ID.getKey() );
        String subject = task.getResultActions().get( 0 ).getProperties().get( "textFieldValueToSet" );
        int[] tickets = new int[2];
        awaitTask( task, () -> {
            MutableTicketData urgent = new MutableTicketData();
            urgent.put( Tickets.FIELD_PRIORITY_ID, Integer.valueOf( priority ) );
            tickets[0] = ticket( "Server down", urgent );
            tickets[1] = ticket( "Mouse squeaks", new MutableTicketData() );
        }, "SELECT COUNT(*) FROM tblAuftraege WHERE DerBetreff='" + subject + "'", List.of( "1" ) );
        assertEquals( List.of( subject, "Mouse squeaks" ), TestServer.list( "SELECT DerBetreff FROM tblAuftraege WHERE AufID IN (" + tickets[0] + "," + tickets[1] + ") ORDER BY AufID" ) );
    }
}
