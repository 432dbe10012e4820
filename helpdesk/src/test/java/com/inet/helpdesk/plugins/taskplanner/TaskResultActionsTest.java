/*
 * Checks that result actions run on tasks fired by a new ticket: once after a job that changes the
 * ticket's classification, and once with a message built from owner placeholders. Both tests pass
 * the task and an owning account to Tasks.with, whose callback receives an id. Inside it a ticket
 * is created and Tasks.awaitRows is given a query on the action -12 steps of that ticket with the
 * rows expected back. Each test makes its own account in the test method.
 */
package com.inet.helpdesk.plugins.taskplanner;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.helpdesk.Tasks;
import com.inet.helpdesk.TestServer;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.id.GUID;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * A task whose job gives no result (as the program's jobs do by design) still runs its result actions.
 */
public class TaskResultActionsTest {

    @BeforeAll
    public static void start() throws Exception {
        TestServer.start();
    }

    @Test
    public void theResultActionsRunAfterAJobWithoutResult() throws Exception {
        TaskDefinition task = new TaskDefinition( "classify and comment" );
        task.addTrigger( Tasks.onNewTicket() );
        // The job sets the classification of the triggering ticket to 0, keyed by the field key of
        // FIELD_CLASSIFICATION_ID.
        task.addJob( new JobDefinition( "taskplanner.helpdesk.change-classification", Map.of( "Ticket ID", "{Ticket ID}", Tickets.FIELD_CLASSIFICATION_ID.getKey(), "0" ) ) );
        // Applies action -12 with a fixed message; the test passes only if this still runs after
        // the job.
        task.addResultAction( new ResultActionDefinition( "result.applyactiontoticket",
                                                          Map.of( "Ticket ID", "{Ticket ID}", "PROPERTY_ACTION_TO_APPLY", "-12", "prop_message", "Classified by the planner" ) ) );
        GUID owner = TestServer.account( "resultplanner", UserAccountType.Administrator ).getID();
        Tasks.with( task, owner, id -> {
            int ticket;
            // The ticket is created through the manipulator under the owner's scope, with the
            // owner also set as ticket owner.
            try( UserAccountScope scope = UserAccountScope.create( owner ) ) {
                MutableTicketData data = new MutableTicketData();
                data.put( Tickets.FIELD_SUBJECT, "Comment me" );
                data.put( Tickets.FIELD_OWNER_GUID, owner );
                ticket = TicketManager.getManipulator().createTicket( ReaStepTextVO.of( "Please comment", false ), data, null, null ).getID();
            }
            // BunID is matched against the ticket ID; a count of exactly 1 also rules out the
            // action being applied twice.
            Tasks.awaitRows( "SELECT COUNT(*) FROM tblRealisierung WHERE AktID=-12 AND BunID=" + ticket + " AND was LIKE '%Classified by the planner%'", List.of( "1" ) );
            return null;
        } );
    }

    @Test
    public void theCommentNamesTheOwnerOfTheTicketByTheUserPlaceholders() throws Exception {
        MutableUserData user = new MutableUserData();
        user.put( UsersAndGroups.FIELD_FIRSTNAME, "Anna" );
        user.put( UsersAndGroups.FIELD_LASTNAME, "Berg" );
        user.put( UsersAndGroups.FIELD_EMAIL, "anna.berg@example.com" );
        user.put( UsersAndGroups.FIELD_TELEPHONE, "030 1234" );
        // System.nanoTime() in the login name gives each run its own account.
        GUID anna = UserManager.getInstance().createUserAccount( UserAccountType.Administrator, user, new LoginSettings( "product", "anna" + System.nanoTime(), "pw" ) ).getID();
        TaskDefinition task = new TaskDefinition( "comment with the owner" );
        task.addTrigger( Tasks.onNewTicket() );
        // The placeholders are filled from the ticket owner's user data; as the expected text
        // shows, {owner.name} joins first and last name with a space.
        task.addResultAction( new ResultActionDefinition( "result.applyactiontoticket", Map.of( "Ticket ID", "{Ticket ID}", "PROPERTY_ACTION_TO_APPLY", "-12", "prop_message",
                                                                                                 "For {owner.name}, {owner.email}, {owner.telephone}" ) ) );
        Tasks.with( task, anna, id -> {
            MutableTicketData data = new MutableTicketData();
            // The new account is both the task's owner and the ticket's owner, so the placeholders
            // resolve to its data.
            data.put( Tickets.FIELD_OWNER_GUID, anna );
            int ticket = Tasks.ticket( "Owner wanted", data );
            Tasks.awaitRows( "SELECT was FROM tblRealisierung WHERE AktID=-12 AND BunID=" + ticket, List.of( "For Anna Berg, anna.berg@example.com, 030 1234" ) );
            return null;
        } );
    }
}
