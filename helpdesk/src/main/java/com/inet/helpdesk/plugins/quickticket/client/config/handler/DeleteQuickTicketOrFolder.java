/*
 * Deletes either a Quickticket folder or a single Quickticket, chosen by the payload's folder
 * flag. A folder is deleted only if neither it nor any subfolder holds a Quickticket; an id not
 * found in the folder structure is ignored without error. Before a Quickticket is deleted, the
 * task planner tasks that reference it through a job or a result action are, by mode, removed or
 * stripped of those references. This is limited to tasks whose owner is the current user unless a
 * task planner admin is available.
 */
package com.inet.helpdesk.plugins.quickticket.client.config.handler;

import com.inet.helpdesk.plugins.quickticket.QuickTicketServerPlugin;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketFolderStructureVO;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketManager;
import com.inet.helpdesk.plugins.quickticket.client.config.data.DeleteQuickTicketOrFolderRequest;
import com.inet.helpdesk.plugins.quickticket.taskplanner.TasksWithQTs;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.plugin.Executable;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * ServiceMethod that deletes a Quickticket or an empty Quickticket Folder. When a Quickticket is deleted, the task
 * planner tasks linked to it are removed or unlinked depending on the requested mode.
 *
 */
public class DeleteQuickTicketOrFolder extends ServiceMethod<DeleteQuickTicketOrFolderRequest, Void> {

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public String getMethodName() {
    return "quickticket.deletequickticketorfolder";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public short getMethodType() {
    return 1;
  }

  /**
   * {@inheritDoc}
   */
  @Nullable
  @Override
  public Void invoke( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, @Nonnull DeleteQuickTicketOrFolderRequest payload ) throws IOException {
    QuickTicketManager quickTicketManager = ServerPluginManager.getInstance().getSingleInstance( QuickTicketManager.class );

    if( payload.isFolder() ) {
      // The node comes from the full folder structure so that its subfolders are available to the
      // recursive emptiness check.
      QuickTicketFolderStructureVO.NodeVO folder = quickTicketManager.getFolderStructure().find( payload.getId() );
      if( folder != null ) {
        boolean isEmpty = isEmptyFolder( folder, quickTicketManager );
        // A folder with content is refused with a client message instead of being deleted together
        // with that content.
        if( !isEmpty ) {
          throw new ClientMessageException( QuickTicketServerPlugin.CLIENT_MSG.getMsg( "configuration.quicktickets.notempty" ) );
        }
        quickTicketManager.deleteFolder( payload.getId() );
      }
    } else {
      // 1 = remove the linked tasks, 2 = unlink the Quickticket from the tasks, 3 = leave the tasks untouched
      final int deleteTaskMode = payload.getDeleteTaskMode();
      // Any value other than 3 passes this check, but only 1 and 2 do anything inside the
      // executable; e.g. mode 0 deletes the Quickticket and leaves all tasks as they are.
      if( deleteTaskMode != 3 ) {
        // The task cleanup is passed to runIfPluginLoaded under the task planner plugin id; the
        // Quickticket deletion below runs outside it either way.
        ServerPluginManager.getInstance().runIfPluginLoaded( "taskplanner.helpdesk", () -> new Executable() {
          /**
           * @see com.inet.plugin.Executable#execute()
           */
          @Override
          public void execute() {
            if( deleteTaskMode == 1 ) {
              removeAccessibleTaskPlannerTasks( payload.getId() );
            } else if( deleteTaskMode == 2 ) {
              unlinkQuickTicketFromAccessibleTaskPlannerTasks( payload.getId() );
            }
          }
        } );
      }
      // This runs for every mode and after the task cleanup above.
      quickTicketManager.deleteQuickTicket( payload.getId() );
    }

    return null;
  }

  /**
   * Recurses depth-first through the subfolders and returns false at the first folder, at any
   * depth, that lists a Quickticket; a leaf folder with no Quicktickets counts as empty.
   */
  private boolean isEmptyFolder( @Nonnull QuickTicketFolderStructureVO.NodeVO folderNode, QuickTicketManager quickTicketManager ) {
    if( !quickTicketManager.listQuickTicketsInFolder( folderNode.getFolder().getID() ).isEmpty() ) {
      return false;
    }
    for( QuickTicketFolderStructureVO.NodeVO child : folderNode.getChildren() ) {
      if( !isEmptyFolder( child, quickTicketManager ) ) {
        return false;
      }
    }
    return true;
  }

  /**
   * Keeps the tasks but removes every job and result action pointing at the Quickticket, then
   * saves each changed definition with updateTask.
   */
  private static void unlinkQuickTicketFromAccessibleTaskPlannerTasks( @Nonnull GUID qtId ) {
    TasksWithQTs tasksWithQTs = TasksWithQTs.getInstance();
    Set<GUID> taskIds = new HashSet<>(); //Use a set to prevent duplicated TaskDefinition updates in case both, an action and a job, links the given quick ticket
    taskIds.addAll( tasksWithQTs.getTasksIDsWithQuickTicketAction( qtId ) );
    taskIds.addAll( tasksWithQTs.getTasksIDsWithQuickTicketJob( qtId ) );
    // tasks without an execution or without an owner are left as they are
    taskIds.removeIf( tId -> {
      TaskExecution taskExecution = TaskPlanner.getInstance().getTaskExecution( tId );
      if( taskExecution == null )
        return true;
      return taskExecution.getOwnerId() == null;
    } );

    TaskPlanner taskPlanner = TaskPlanner.getInstance();
    for( GUID taskId : taskIds ) {
      // Tasks the current user may not change stay linked to the deleted Quickticket.
      if( !currentUserMayEditTaskPlannerTaskForQuickTicketChange( tasksWithQTs, taskId ) ) {
        continue;
      }
      TaskDefinition taskDefinition = taskPlanner.getTaskDefinition( taskId );
      // An id without a definition is skipped instead of updated.
      if( taskDefinition == null ) {
        continue;
      }
      removeQuickTicketLinkedPartsFromTaskDefinition( taskDefinition, qtId );
      // The definition was changed in place; this call is what stores the change.
      taskPlanner.updateTask( taskId, taskDefinition );
    }
  }

  /**
   * Removes whole tasks instead of editing them; tasks without execution or owner are dropped by
   * the permission check alone.
   */
  private static void removeAccessibleTaskPlannerTasks( @Nonnull GUID qtId ) {
    TasksWithQTs tasksWithQTs = TasksWithQTs.getInstance();
    Set<GUID> tasksToBeDeleted = new HashSet<>(); //Use a set to prevent double-deletion in case both, an action and a job, links the given QuickTicket
    tasksToBeDeleted.addAll( tasksWithQTs.getTasksIDsWithQuickTicketAction( qtId ) );
    tasksToBeDeleted.addAll( tasksWithQTs.getTasksIDsWithQuickTicketJob( qtId ) );

    TaskPlanner taskPlanner = TaskPlanner.getInstance();
    tasksToBeDeleted.removeIf( tId -> !currentUserMayEditTaskPlannerTaskForQuickTicketChange( tasksWithQTs, tId ) );

    for( GUID taskId : tasksToBeDeleted ) {
      taskPlanner.removeTask( taskId );
    }
  }

  /**
   * Never for a task without execution or owner, always for its owner, and otherwise only when
   * TasksWithQTs reports a task planner admin as available; ListDeletableTasks applies the same
   * rule when counting.
   */
  private static boolean currentUserMayEditTaskPlannerTaskForQuickTicketChange( @Nonnull TasksWithQTs tasksWithQTs, @Nonnull GUID taskId ) {
    TaskExecution taskExecution = TaskPlanner.getInstance().getTaskExecution( taskId );
    if( taskExecution == null ) {
      return false;
    }
    GUID ownerId = taskExecution.getOwnerId();
    if( ownerId == null ) {
      // tasks without owner are not changed
      return false;
    }
    // With nobody logged in the current id is null, equals returns false by its contract, and the
    // answer falls to admin availability.
    if(ownerId.equals( UserManager.getInstance().getCurrentUserAccountID()) ) {
      return true;
    }
    return tasksWithQTs.isTaskPlannerAdminAvailable();
  }

  private static void removeQuickTicketLinkedPartsFromTaskDefinition( @Nonnull TaskDefinition taskDefinition, @Nonnull GUID qtId ) {
    // The loops run over copies, so removing jobs or actions from the definition cannot change the
    // list being iterated.
    List<JobDefinition> jobs = new ArrayList<>( taskDefinition.getJobs() );
    String qtIdStr = qtId.toString();
    for( JobDefinition job : jobs ) {
      // A job matches only if it is the create-from-Quickticket job and its stored id string
      // equals this Quickticket's; jobs for other Quicktickets are kept.
      if( "quickticket.taskplanner.createfromquickticketjob".equals( job.getExtensionName() ) && qtIdStr.equals( job.getProperty( "quickticketid" ) ) ) {
        taskDefinition.removeJob( job );
      }
    }
    List<ResultActionDefinition> actions = new ArrayList<>( taskDefinition.getResultActions() );
    for( ResultActionDefinition action : actions ) {
      // Result actions are matched the same way, by the apply-Quickticket extension and the same
      // id property.
      if( "result.applyquickticket".equals( action.getExtensionName() ) && qtIdStr.equals( action.getProperty( "quickticketid" ) ) ) {
        taskDefinition.removeResultAction( action );
      }
    }
  }
}
