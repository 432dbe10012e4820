/*
 * Turns the help desk's task templates into tasks unchanged and checks their effect on tickets:
 * the classification reset when work starts, the subject prefix for the top priority, a ticket
 * field set through the web service methods, and a notification to all users. One test also
 * validates the triggers of every template's task with their factories. Template tasks come from
 * Tasks.fromTemplate and run through Tasks.await or Tasks.with; the web test instead creates the
 * task over the API and removes it itself. The administrator owner is created once in start.
 */
package com.inet.helpdesk.plugins.taskplanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.helpdesk.Tasks;
import com.inet.helpdesk.TestServer;
import com.inet.helpdesk.WebClient;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationManager;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.id.GUID;
import com.inet.notification.Notification;
import com.inet.notification.NotificationManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.template.TaskTemplateDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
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

    @Test
    public void ticketStatusTemplateResetsTheClassificationOfATicketAtWork() throws Exception {
        MutableTicketData data = new MutableTicketData();
        // The ticket starts with a newly added classification and the Printer team resource, which
        // gives the template a classification to reset.
        data.put( Tickets.FIELD_CLASSIFICATION_ID, ClassificationManager.getInstance().add( new ClassificationVO( -1, "Printers", "", null ) ) );
        data.put( Tickets.FIELD_RESOURCE_GUID, Tasks.resource( "Printer team" ) );
        int ticket = Tasks.ticket( "At work soon", data );
        Tasks.await( Tasks.fromTemplate( "KEY_SET_CLASSIFICATION_WHEN_TICKET_STATUS" ), owner.getID(), () -> {
            try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
                // Actions 5 and then 1 are applied in this order in a privileged scope; the
                // awaited query expects the ticket's KlaID to end as 0.
                TicketManager.getManipulator().applyAction( ticket, new MutableReaStepData(), ReaStepTextVO.of( "Authorized", false ), ActionManager.getInstance().get( 5 ), null );
                TicketManager.getManipulator().applyAction( ticket, new MutableReaStepData(), ReaStepTextVO.of( "Working on it", false ), ActionManager.getInstance().get( 1 ), null );
            }
        }, "SELECT KlaID FROM tblAuftraege WHERE AufID=" + ticket, List.of( "0" ) );
    }

    @Test
    public void theTriggersOfTheTaskOfEveryTemplateAreValidSoThatTheTaskActivates() throws Exception {
        try( UserAccountScope scope = UserAccountScope.create( owner.getID() ) ) {
            // Each TaskTemplateDefinition extension is turned into its task, and each of its
            // triggers is validated by the factory with the same extension name; an exception from
            // validate fails the test.
            for( TaskTemplateDefinition template : ServerPluginManager.getInstance().get( TaskTemplateDefinition.class ) ) {
                for( TriggerDefinition trigger : template.createTask().getTriggers() ) {
                    // A trigger with no matching factory is passed over by this loop without a
                    // check.
                    for( TriggerFactory<?> factory : TaskPlanner.getInstance().getFactories( TriggerFactory.class ) ) {
                        if( factory.getExtensionName().equals( trigger.getExtensionName() ) ) {
                            factory.validate( trigger, null ); // as the task's activation does
                        }
                    }
                }
            }
        }
    }

    @Test
    public void subjectPrefixTemplateChangesTheSubjectOfATicketWithTheHighestPriority() throws Exception {
        TaskDefinition task = Tasks.fromTemplate( "KEY_SET_SUBJECT_PREFIX" );
        // The priority comes from the first trigger's "fflg." property for the priority key, so
        // the test follows whatever value the template filters on.
        String priority = task.getTriggers().get( 0 ).getProperties().get( "fflg." + Tickets.FIELD_PRIORITY_ID.getKey() );
        String subject = "Urgent: Server down";
        int[] tickets = new int[2];
        Tasks.await( task, owner.getID(), () -> {
            MutableTicketData urgent = new MutableTicketData();
            urgent.put( Tickets.FIELD_PRIORITY_ID, Integer.valueOf( priority ) );
            // Only the first ticket gets that priority; the second keeps the default and must keep
            // its subject.
            tickets[0] = Tasks.ticket( "Server down", urgent );
            tickets[1] = Tasks.ticket( "Mouse squeaks", new MutableTicketData() );
        }, "SELECT COUNT(*) FROM tblAuftraege WHERE DerBetreff='" + subject + "'", List.of( "1" ) );
        // Ordered by AufID, the first ticket now reads "Urgent: Server down" and the second is
        // unchanged.
        assertEquals( List.of( subject, "Mouse squeaks" ), TestServer.list( "SELECT DerBetreff FROM tblAuftraege WHERE AufID IN (" + tickets[0] + "," + tickets[1] + ") ORDER BY AufID" ) );
    }

    @Test
    public void aTaskMadeFromATemplateThroughTheServiceMethodsSetsTheFieldOfANewTicket() throws Exception {
        UserAccount user = TestServer.account( "templateuser", UserAccountType.Administrator );
        WebClient web = new WebClient( user );
        // The template list from taskplanner.templates must contain KEY_SET_TICKET_FIELD before a
        // task is made from it.
        assertTrue( web.call( "/api", "taskplanner.templates", "" ).contains( "\"key\":\"KEY_SET_TICKET_FIELD\"" ) );
        // taskplanner.fromtemplate answers with the new task's GUID as a JSON string; its quotes
        // are removed before parsing.
        GUID task = GUID.valueOf( web.call( "/api", "taskplanner.fromtemplate", "\"KEY_SET_TICKET_FIELD\"" ).replace( "\"", "" ) );
        try {
            Thread.sleep( 50 ); // the events of a task count from the millisecond after it was activated
            int ticket = web.ticket( "Field wanted", "Please fill the field" );
            // The custom field BunFeld6 of the ticket's bundle must read "Created by " plus the
            // user's display name.
            Tasks.awaitRows( "SELECT BunFeld6 FROM tblBuendel b JOIN tblAuftraege a ON a.BunID=b.BunID WHERE a.AufID=" + ticket, List.of( "Created by " + user.getDisplayName() ) );
        } finally {
            // finally removes the task even when the wait fails, so it cannot act on tickets of
            // later tests.
            TaskPlanner.getInstance().removeTask( task );
        }
    }

    @Test
    public void notificationTemplateNotifiesAllUsersWithItsTitleAndMessage() throws Exception {
        UserAccount other = TestServer.account( "notified", UserAccountType.Administrator );
        // The task is run directly with executeTask instead of waiting for its trigger.
        Tasks.with( Tasks.fromTemplate( "KEY_HD_NOTIFICATION" ), owner.getID(), id -> TaskPlanner.getInstance().executeTask( id ) );
        for( UserAccount user : List.of( owner, other ) ) { // its receivers: the group of all users
            // Only notifications titled Help desk are kept, and each user must have exactly one
            // with the template's message.
            List<String> messages = NotificationManager.getInstance().getNotifications( user.getID() ).stream().filter( n -> "Help desk".equals( n.getTitle() ) ).map( Notification::getMessage ).toList();
            assertEquals( List.of( "This is the daily notification of the help desk." ), messages );
        }
    }
}
