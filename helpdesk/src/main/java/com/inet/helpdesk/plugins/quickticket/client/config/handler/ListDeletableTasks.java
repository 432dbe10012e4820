/*
 * Previews what deleting a Quickticket would do to the task planner tasks that reference it by job
 * or result action. The tasks are grouped by owner display name. Tasks the current user may change
 * are counted in one map with up to three quoted task names per owner, and tasks of other owners
 * are counted in a second map when no task planner admin is available. The maps are filled inside
 * an Executable passed to runIfPluginLoaded and are returned empty if it never runs.
 */
package com.inet.helpdesk.plugins.quickticket.client.config.handler;

import com.inet.helpdesk.plugins.quickticket.client.config.data.ListDeletableTasksRequest;
import com.inet.helpdesk.plugins.quickticket.client.config.data.ListDeletableTasksResponse;
import com.inet.helpdesk.plugins.quickticket.taskplanner.TasksWithQTs;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.Executable;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * ServiceMethod that lists, grouped by task owner, the task planner tasks linked to a Quickticket which the current
 * user may or may not delete.
 */
public class ListDeletableTasks extends ServiceMethod<ListDeletableTasksRequest, ListDeletableTasksResponse> {

  /** @see com.inet.remote.gui.angular.ServiceMethod#getMethodName() */
  @Nonnull
  @Override
  public String getMethodName() {
    return "quickticket.deletequickticketorfolder.listdeletabletasks";
  }

  /** @see com.inet.remote.gui.angular.ServiceMethod#getMethodType() */
  @Override
  public short getMethodType() {
    return 1;
  }

  @Override
  public ListDeletableTasksResponse invoke( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, @Nonnull ListDeletableTasksRequest payload ) throws IOException {
    // All three are keyed by owner name: deletedTasks counts tasks the user may delete,
    // corruptedTasks those that would stay behind, deletedTaskNames holds the short name list for
    // the first map.
    Map<String, Integer> deletedTasks = new HashMap<>();
    Map<String, Integer> corruptedTasks = new HashMap<>();
    Map<String, String> deletedTaskNames = new HashMap<>();
    ServerPluginManager.getInstance().runIfPluginLoaded( "taskplanner.helpdesk", () -> new Executable() {
      /**
       * @see com.inet.plugin.Executable#execute()
       */
      @Override
      public void execute() {
        TasksWithQTs tasksWithQTs = TasksWithQTs.getInstance();
        Set<GUID> tasksToBeDeleted = new HashSet<>(); //Use a set to prevent counting a task twice in case both, an action and a job, links the given QuickTicket
        tasksToBeDeleted.addAll( tasksWithQTs.getTasksIDsWithQuickTicketAction( payload.getId() ) );
        tasksToBeDeleted.addAll( tasksWithQTs.getTasksIDsWithQuickTicketJob( payload.getId() ) );

        tasksToBeDeleted.forEach( tId -> {
          TaskExecution taskExecution = TaskPlanner.getInstance().getTaskExecution( tId );
          // Tasks without an execution or an owner are counted nowhere, just as the delete handler
          // never touches them.
          if( taskExecution == null )
            return;
          GUID ownerId = taskExecution.getOwnerId();
          if( ownerId == null )
            return;

          final UserAccount userAccount = UserManager.getInstance().getUserAccount( ownerId );
          // An owner whose account cannot be found is shown by its id; owners sharing a display
          // name are merged into one entry.
          String userName = (userAccount == null) ? ownerId.toString() : userAccount.getDisplayName();

          // tasks of other owners are only deletable if a task planner admin is available
          if( !tasksWithQTs.isTaskPlannerAdminAvailable() && !ownerId.equals( UserManager.getInstance().getCurrentUserAccountID() ) ) {
            // computeIfAbsent stores and returns 0 for a new owner, so count is the number before
            // this task and put raises it by one.
            Integer count = corruptedTasks.computeIfAbsent( userName, k -> 0 );
            corruptedTasks.put( userName, count + 1 );
          } else {
            TaskDefinition taskDefinition = TaskPlanner.getInstance().getTaskDefinition( tId );
            // A permitted task without a definition is left out of both maps.
            if( taskDefinition != null ) {
              String taskName = taskDefinition.getName();
              Integer count = deletedTasks.computeIfAbsent( userName, k -> 0 );
              deletedTasks.put( userName, count + 1 );

              String namesList = deletedTaskNames.get( userName );
              // count is the number of earlier tasks for this owner, so the second and third names
              // are appended, ", ..." is added once at the fourth, and later tasks change nothing;
              // e.g. tasks A to E give "A", "B", "C", ...
              if( StringFunctions.isEmpty( namesList ) ) {
                namesList = "\"" + taskName + "\"";
              } else if( count < 3 ) {
                namesList += ", \"" + taskName + "\"";
              } else if( count == 3 ) {
                namesList += ", ...";
              }
              deletedTaskNames.put( userName, namesList );
            }
          }
        } );
      }
    } );
    return new ListDeletableTasksResponse( deletedTasks, corruptedTasks, deletedTaskNames );
  }
}
