package com.inet.helpdesk;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.template.TaskTemplateDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccountScope;

/**
 * Tasks of the task planner as the tests add them to the test server ({@link TestServer}), the tickets and resources
 * they work on, and the waiting for what they do.
 */
public final class Tasks {

    /**
     * What runs while a task is added.
     * @param <T> the type of the result
     */
    public interface Run<T> {

        /**
         * @param id the ID of the added task
         * @return the result
         * @throws Exception on errors
         */
        T run( GUID id ) throws Exception;
    }

    private Tasks() {
    }

    /**
     * @return the help desk's trigger on every new ticket
     */
    public static TriggerDefinition onNewTicket() {
        TriggerDefinition trigger = new TriggerDefinition( "taskplanner.helpdesk" );
        trigger.setProperty( "FilterType", "FilterTypeNone" );
        return trigger;
    }

    /**
     * @param key the key of a registered task template
     * @return a new task with the parts of the template, their values that it names as message keys translated
     */
    public static TaskDefinition fromTemplate( String key ) {
        return ServerPluginManager.getInstance().get( TaskTemplateDefinition.class ).stream().filter( t -> key.equals( t.getKey() ) ).findFirst().get().createTask();
    }

    /**
     * @param subject the subject
     * @param data the other fields
     * @return the ID of a new ticket with the subject and the text "Text of " and the subject
     */
    public static int ticket( String subject, MutableTicketData data ) {
        try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
            data.put( Tickets.FIELD_SUBJECT, subject );
            return TicketManager.getManipulator().createTicket( ReaStepTextVO.of( "Text of " + subject, false ), data, null, null ).getID();
        }
    }

    /**
     * @param name the start of the name
     * @return a new resource
     */
    public static GUID resource( String name ) {
        try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
            return UserGroupManager.getInstance().createGroup( name + " " + System.nanoTime(), HDUsersAndGroups.RESOURCE, null );
        }
    }

    /**
     * @param resource the resource
     * @param text the status text, with placeholders
     * @return the result action that sets the status text of the resource
     */
    public static ResultActionDefinition setStatusText( GUID resource, String text ) {
        Map<String, String> action = new HashMap<>();
        action.put( "Resource.noCustomEntry", String.valueOf( HDUsersAndGroups.getResourceId( resource ) ) );
        action.put( "statusText", text );
        return new ResultActionDefinition( "result.setresourcestatus", action );
    }

    /**
     * Adds the task, runs the call and removes the task again.
     * @param <T> the type of the result
     * @param task the task
     * @param owner the owner of the task
     * @param call what runs while the task is added
     * @return the result of the call
     * @throws Exception on errors
     */
    public static <T> T with( TaskDefinition task, GUID owner, Run<T> call ) throws Exception {
        GUID id = TaskPlanner.getInstance().addTask( task, owner );
        try {
            return call.run( id );
        } finally {
            TaskPlanner.getInstance().removeTask( id );
        }
    }

    /**
     * Adds the task, lets the cause happen, waits until the query gives the expected rows and removes the task.
     * @param task the task
     * @param owner the owner of the task
     * @param cause what makes the task run
     * @param sql the query
     * @param expected the rows that the task's run gives
     * @throws Exception on errors
     */
    public static void await( TaskDefinition task, GUID owner, Runnable cause, String sql, List<String> expected ) throws Exception {
        with( task, owner, id -> {
            Thread.sleep( 50 ); // the events of a task count from the millisecond after it was activated
            cause.run();
            awaitRows( sql, expected );
            return null;
        } );
    }

    /**
     * Waits until the query gives the expected rows, at most for twenty seconds, and checks them.
     * @param sql the query
     * @param expected the rows
     * @throws Exception on errors
     */
    public static void awaitRows( String sql, List<String> expected ) throws Exception {
        assertEquals( expected, poll( () -> TestServer.list( sql ), expected::equals ) );
    }

    /**
     * @param <T> the type of the value
     * @param read reads the value
     * @param done whether a value is the one waited for
     * @return the first value that is done, or the last one read after twenty seconds
     * @throws Exception on errors
     */
    public static <T> T poll( Callable<T> read, Predicate<T> done ) throws Exception {
        T value = read.call();
        for( long end = System.currentTimeMillis() + 20_000; !done.test( value ) && System.currentTimeMillis() < end; ) {
            Thread.sleep( 200 );
            value = read.call();
        }
        return value;
    }
}
