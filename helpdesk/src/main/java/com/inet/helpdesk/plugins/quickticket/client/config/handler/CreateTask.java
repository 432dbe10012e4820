/*
 * Schedules a one-off task planner task for an existing Quickticket. After checking the task
 * planner permission and that a user is logged in, it resolves the Quickticket. It then builds a
 * task definition with a time trigger at the start of the current day and no repeat, plus a job
 * carrying the Quickticket id, and registers it with the current user as owner. The response pairs
 * the new task id with the overview that TasksWithQTs builds for it.
 */
package com.inet.helpdesk.plugins.quickticket.client.config.handler;

import com.inet.helpdesk.plugins.quickticket.QuickTicketServerPlugin;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketManager;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketVO;
import com.inet.helpdesk.plugins.quickticket.client.config.data.CreateTaskRequest;
import com.inet.helpdesk.plugins.quickticket.client.config.data.CreateTaskResponse;
import com.inet.helpdesk.plugins.quickticket.taskplanner.TasksWithQTs;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.time.RepeatInterval;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * ServiceMethod that creates a task planner task which creates a ticket from the given Quickticket.
 *
 */
public class CreateTask extends ServiceMethod<CreateTaskRequest, CreateTaskResponse> {

  @Nonnull
  @Override
  public String getMethodName() {
    return "quickticket.createtask";
  }

  @Override
  public short getMethodType() {
    return 1;
  }

  @Override
  public CreateTaskResponse invoke( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, @Nonnull CreateTaskRequest payload ) throws IOException {
    GUID currentUserAccountID = UserManager.getInstance().getCurrentUserAccountID();
    // A missing permission and an anonymous caller get the same exception; the account id checked
    // here is the one later passed to addTask as owner.
    if( !SystemPermissionChecker.checkAccess( TaskPlanner.PERMISSION_TASKPLANNER ) || (currentUserAccountID == null) ) {
      throw new AccessDeniedException( TaskPlanner.PERMISSION_TASKPLANNER );
    }

    GUID qtId = payload.getQuickTicketId();
    // A missing id and an id with no matching Quickticket produce the same not-found message.
    if( qtId == null ) {
      throw new ClientMessageException( QuickTicketServerPlugin.CLIENT_MSG.getMsg( "configuration.quickticket.edit.notfound" ) );
    }

    QuickTicketManager quickTicketManager = ServerPluginManager.getInstance().getSingleInstance( QuickTicketManager.class );
    QuickTicketVO quickTicket = quickTicketManager.getQuickTicket( qtId );
    if( quickTicket == null ) {
      throw new ClientMessageException( QuickTicketServerPlugin.CLIENT_MSG.getMsg( "configuration.quickticket.edit.notfound" ) );
    }

    // The name is the fixed prefix followed by the Quickticket name, so several tasks for one
    // Quickticket end up with equal names.
    TaskDefinition taskDef = new TaskDefinition( "Serial Task: " + quickTicket.getQuickTicketName() );

    //add default trigger (today, no repeat)
    TriggerDefinition trigger = new TriggerDefinition( "trigger.time" );
    long now = System.currentTimeMillis();
    // Integer division drops the elapsed part of the day, giving midnight UTC in epoch
    // milliseconds; e.g. now = 104400000 (one day and five hours) becomes 1 whole day and back
    // 86400000.
    long today = (now / 1000 / 60 / 60 / 24 * 24 * 60 * 60 * 1000);
    trigger.setProperty( "start.day", String.valueOf( today ) );
    trigger.setProperty( "start.time", "0" );
    trigger.setProperty( "repeat.select", RepeatInterval.NONE.name() );
    taskDef.addTrigger( trigger );

    //create job to create a ticket from selected quickticket
    JobDefinition job = new JobDefinition( "quickticket.taskplanner.createfromquickticketjob" );
    // The id is stored as its string form; DeleteQuickTicketOrFolder finds jobs by this property
    // and the job's extension name when unlinking.
    job.setProperty( "quickticketid", qtId.toString() );
    taskDef.addJob( job );

    //create Task and return it back
    GUID taskId = TaskPlanner.getInstance().addTask( taskDef, currentUserAccountID );
    return new CreateTaskResponse( taskId, TasksWithQTs.getInstance().convertTaskToTaskOverview( taskId ) );
  }
}
