package com.inet.helpdesk.plugins.quickticket.taskplanner;

import com.inet.helpdesk.plugins.quickticket.client.config.data.CreateOrEditQuickTicketResponse;
import com.inet.helpdesk.plugins.quickticket.client.shared.data.QuickTicketDescription;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.event.TaskEvent;
import com.inet.taskplanner.server.api.event.TaskEventListener;
import com.inet.taskplanner.server.api.history.ExecutionHistory;
import com.inet.taskplanner.server.api.history.HistoryEntry;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.internalapi.NextExecutionDescription;
import com.inet.taskplanner.server.internalapi.NextExecutionTimeChecker;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class holds the knowledge which {@link QuickTicketDescription} is used in a {@link TaskDefinition QuickTicket Job or Action}.
 * This information can be used to fetch the currently existing tasks or to list them in the edit page
 * of a {@link QuickTicketDescription}.
 */
public class TasksWithQTs implements TaskEventListener
{

  /**
   * Map with QuickTickedID as key and List of TaskIDs where a QuickTicketJob exists for that QuickTicketID.
   */
  private Map<GUID, Set<GUID>> qtsWithJob = null;

  /**
   * Map with QuickTickedID as key and List of TaskIDs where a QuickTicketAction exists for that QuickTicketID.
   */
  private Map<GUID, Set<GUID>> qtsWithAction = null;

  /**
   * Created eagerly; the indexes themselves are built only on the first query via initialize.
   */
  private static final TasksWithQTs INSTANCE = new TasksWithQTs();

  /**
   * @return the singleton task info data
   */
  public static TasksWithQTs getInstance()
  {
    return INSTANCE;
  }

  /**
   * @return True, if Taskplanner is available at all.
   */
  public boolean isAvailable()
  {
    return SystemPermissionChecker.checkAccess( TaskPlanner.PERMISSION_TASKPLANNER );
  }

  /**
   * @return True, if Taskplanner is available as Admin
   */
  public boolean isTaskPlannerAdminAvailable()
  {
    return SystemPermissionChecker.checkAccess( TaskPlanner.PERMISSION_TASKPLANNER_ADMIN );
  }

  /**
   * @return True, if {@link QuickTicketJob} creation of new {@link TaskDefinition TaskPlannerTasks} is possible.
   */
  public boolean createNewTaskPossible()
  {
    JobFactory<?> jobFactory = ServerPluginManager.getInstance().getSingleInstanceByName( JobFactory.class,
                                                                                          "quickticket.taskplanner.createfromquickticketjob", false );
    return jobFactory.isAvailable();
  }

  /**
   * Builds both indexes lazily on first use and returns at once when qtsWithJob is already set.
   * The listener is registered before the existing tasks are scanned, so changes made during the
   * scan still reach notify.
   */
  private void initialize()
  {
    synchronized( this )
    {
      // Already Initialized?
      if( qtsWithJob != null )
      {
        return;
      }
      // The maps and the per-QuickTicket sets are concurrent so that lookups can iterate them
      // while notify updates them from event calls.
      qtsWithJob = new ConcurrentHashMap<>();
      qtsWithAction = new ConcurrentHashMap<>();
      TaskPlanner taskPlanner = TaskPlanner.getInstance();

      // Register
      taskPlanner.registerEventListener( this );

      // and get all existing tasks
      List<GUID> allTaskIDs = taskPlanner.getAllTaskIDs();
      for( GUID id : allTaskIDs )
      {
        checkForQTTasks( id );
      }
    }
  }

  /**
   * Loads a {@link TaskDefinition} and checks if some {@link JobDefinition QuickTicketJobs} or {@link ResultActionDefinition QuickTicketActions}
   * reference some {@link QuickTicketDescription QuickTickets}.
   * @param taskId to load
   */
  private void checkForQTTasks( GUID taskId )
  {
    TaskDefinition taskDefinition = TaskPlanner.getInstance().getTaskDefinition( taskId );
    if( taskDefinition == null )
    {
      return;
    }

    List<JobDefinition> jobs = taskDefinition.getJobs();
    if( jobs != null && !jobs.isEmpty() )
    {
      for( JobDefinition job : jobs )
      {
        // A job counts only by its extension name, and only its "quickticketid" property is read.
        if( "quickticket.taskplanner.createfromquickticketjob".equals( job.getExtensionName() ) )
        {
          // It is a QuickTicketJob. So check for ID
          String qtIdStr = job.getProperty( "quickticketid" );
          // A missing or empty id means the job references no QuickTicket and is not indexed.
          if( !StringFunctions.isEmpty( qtIdStr ) )
          {
            try
            {
              // An unparsable id is skipped silently. The remaining jobs of the task are still
              // checked.
              GUID qtId = GUID.valueOf( qtIdStr );
              // get list of taskIDs
              Set<GUID> taskIDs = qtsWithJob.computeIfAbsent( qtId, k -> ConcurrentHashMap.newKeySet() );
              // and add taskId
              taskIDs.add( taskId );
            }
            catch( IllegalArgumentException e )
            {
              // may happen if there is an invalid GUID String
            }
          }
        }
      }
    }

    List<ResultActionDefinition> resultActions = taskDefinition.getResultActions();
    if( resultActions != null && !resultActions.isEmpty() )
    {
      for( ResultActionDefinition resultAction : resultActions )
      {
        // Same rules as for jobs, but for "result.applyquickticket" actions, which are indexed in
        // qtsWithAction.
        if( "result.applyquickticket".equals( resultAction.getExtensionName() ) )
        {
          // It is a QuickTicketResultAction. So check for ID
          String qtIdStr = resultAction.getProperty( "quickticketid" );
          if( !StringFunctions.isEmpty( qtIdStr ) )
          {
            try
            {
              GUID qtId = GUID.valueOf( qtIdStr );
              // get list of taskIDs
              Set<GUID> taskIDs = qtsWithAction.computeIfAbsent( qtId, k -> ConcurrentHashMap.newKeySet() );
              // and add taskId
              taskIDs.add( taskId );
            }
            catch( IllegalArgumentException e )
            {
              // may happen if there is an invalid GUID String
            }
          }
        }
      }
    }
  }

  /**
   * @param qtID to search for
   * @return a Set with all {@link TaskDefinition} ids which reference a {@link QuickTicketJob}
   */
  public @Nonnull Set<GUID> getTasksIDsWithQuickTicketJob( GUID qtID )
  {
    initialize();
    Set<GUID> taskIds = qtsWithJob.get( qtID );
    if( taskIds == null )
    {
      // Unknown QuickTicket id gives an immutable empty set.
      return Collections.emptySet();
    }
    // A copy is returned, so later events do not change the caller's set and the caller cannot
    // change the index.
    return new HashSet<>( taskIds );
  }


  /**
   * @param qtID to search for
   * @return a List with all {@link TaskOverview TaskOverviews} of {@link TaskDefinition TaskPlannerTasks}
   *         which reference a {@link QuickTicketDescription QuickTicket} with qtID in a {@link QuickTicketJob}
   */
  public @Nonnull List<TaskOverview> getTasksWithQuickTicketJob( GUID qtID )
  {
    initialize();
    List<TaskOverview> tasks = new ArrayList<>();
    Set<GUID> taskIds = qtsWithJob.get( qtID );
    if( taskIds == null )
    {
      return tasks;
    }
    for( GUID id : taskIds )
    {
      // Tasks that vanished since indexing convert to null and are skipped, so the list can be
      // shorter than the id set.
      TaskOverview taskOverview = convertTaskToTaskOverview( id );
      if( taskOverview != null )
      {
        tasks.add( taskOverview );
      }

    }
    return tasks;
  }

  /**
   * @param qtID to search for
   * @return a Set with all {@link TaskDefinition} ids which reference a {@link QuickTicketResultAction}
   */
  public @Nonnull Set<GUID> getTasksIDsWithQuickTicketAction( GUID qtID )
  {
    initialize();
    Set<GUID> taskIds = qtsWithAction.get( qtID );
    if( taskIds == null )
    {
      return Collections.emptySet();
    }
    return new HashSet<>( taskIds );
  }

  /**
   * @param qtID to search for
   * @return a List with all {@link TaskOverview TaskOverviews} of {@link TaskDefinition TaskPlannerTasks}
   *         which reference a {@link QuickTicketDescription QuickTicket} with qtID in a {@link QuickTicketResultAction}
   */
  public @Nonnull List<TaskOverview> getTasksWithQuickTicketAction( GUID qtID )
  {
    initialize();
    List<TaskOverview> tasks = new ArrayList<>();
    Set<GUID> taskIds = qtsWithAction.get( qtID );
    if( taskIds == null )
    {
      return tasks;
    }
    for( GUID id : taskIds )
    {
      TaskOverview taskOverview = convertTaskToTaskOverview( id );
      if( taskOverview != null )
      {
        tasks.add( taskOverview );
      }
    }
    return tasks;
  }

  /**
   * Fill the taskinformation and create a new {@link TaskOverview} object.
   * @param taskId whose overview should be extracted
   * @return the {@link TaskOverview} or null, if the taskId is not known by TaskPlanner.
   */
  public @Nullable TaskOverview convertTaskToTaskOverview( GUID taskId )
  {
    TaskPlanner taskPlanner = TaskPlanner.getInstance();
    // Both the execution and the definition are needed. If either is missing, the result is null.
    TaskExecution taskExecution = taskPlanner.getTaskExecution( taskId );
    if( taskExecution == null )
    {
      return null;
    }

    TaskDefinition taskDefinition = taskPlanner.getTaskDefinition( taskId );
    if( taskDefinition == null )
    {
      return null;
    }

    TaskOverview task = new TaskOverview();

    task.setId( taskExecution.getTaskID() );
    task.setName( taskDefinition.getName() );
    task.setDescription( taskDefinition.getDescription() );
    task.setActive( taskDefinition.isActivated() );

    // Without an owner id, neither owner data nor accessibility is set here. The display name
    // needs a resolvable account, but accessibility only needs the id.
    GUID ownerId = taskExecution.getOwnerId();
    if( ownerId != null )
    {
      UserAccount userAccount = UserManager.getRecoveryEnabledInstance().getUserAccount( ownerId );
      if( userAccount != null )
      {
        task.setOwnerId( ownerId );
        task.setOwnerDisplayName( userAccount.getDisplayName() );
      }
      GUID currentUserAccountID = UserManager.getInstance().getCurrentUserAccountID();
      // Accessible to the owner or to anyone with TaskPlanner admin permission.
      task.setAccessible( ownerId.equals( currentUserAccountID ) ||
                          SystemPermissionChecker.checkAccess( TaskPlanner.PERMISSION_TASKPLANNER_ADMIN ) );
    }

    // Create the dateformatter
    DateFormat dateFormat = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.MEDIUM,
                                                            ClientLocale.getThreadLocale() );
    // Dates are formatted in the locale and time zone of the client bound to the current thread.
    dateFormat.setTimeZone( ClientTimezone.getTimeZone() );

    // Set "NextExecution".
    NextExecutionDescription nextExecution = NextExecutionTimeChecker.getNextExecution( taskDefinition );
    if( nextExecution != null )
    {
      String nextExec = null;
      if( nextExecution.getTimestamp() > 0 ) // 0 Means "Not correctly calculatable"
      {
        nextExec = dateFormat.format( new Date( nextExecution.getTimestamp() ) );
        if( !nextExecution.isExact() )
        {
          // Time is not absolutely exact. So add '~'
          nextExec = "~" + nextExec;
        }
      }
      // Set even when nextExec is null. For example, a timestamp of 0 yields null, not a formatted
      // date.
      task.setNextExecution( nextExec );
    }

    // Set "LastExecution"
    ExecutionHistory executionHistory = taskExecution.getExecutionHistory();
    if( executionHistory != null )
    {
      List<? extends HistoryEntry> lastExecutions = executionHistory.getLastExecutions();
      if( lastExecutions != null && !lastExecutions.isEmpty() )
      {
        // Only the last entry of the list decides LastExecution and the faulty flag. Earlier
        // entries are ignored.
        HistoryEntry historyEntry = lastExecutions.get( lastExecutions.size() - 1 );
        long executionStartTime = historyEntry.getExecutionStartTime();
        if( executionStartTime > 0 ) // 0 means "Not correctly set"
        {
          task.setLastExecution( dateFormat.format( new Date( executionStartTime ) ) );
        }

        // Check for Errors in the last execution
        List<String> errors = historyEntry.getErrors();
        if( errors != null && !errors.isEmpty() )
        {
          // Faulty is only ever set to true here. A single error in that entry is enough.
          task.setFaulty( true );
        }
      }
    }
    return task;
  }


  /**
   * Adds the information about referenced {@link TaskDefinition TaskPlannerTasks} to the {@link CreateOrEditQuickTicketResponse}
   * @param response to fill with TaskPlanner details.
   */
  public void addTaskPlannerDetails( CreateOrEditQuickTicketResponse response )
  {
    QuickTicketDescription desc = response.getDesc();
    GUID qtId = desc.getQuickTicketId();
    // Without a QuickTicket id no referencing tasks are set, but the availability flags below are
    // still filled.
    if( qtId != null )
    {
      // Get an UNITED list of all referencing TaskDefinitions
      Set<GUID> allTaskIds = new HashSet<>();
      // Collected in a set, so a task referencing the QuickTicket in both a job and an action is
      // listed once.
      allTaskIds.addAll( getTasksIDsWithQuickTicketJob( qtId ) );
      allTaskIds.addAll( getTasksIDsWithQuickTicketAction( qtId ) );

      List<TaskOverview> tasks = new ArrayList<>();
      for( GUID taskId : allTaskIds )
      {
        TaskOverview taskOverview = convertTaskToTaskOverview( taskId );
        if( taskOverview != null )
        {
          tasks.add( taskOverview );
        }
      }
      response.setReferencingTasks( tasks );
    }
    response.setCreateNewTasksPossible( createNewTaskPossible() );
    response.setTaskPlannerAvailable( true );
  }

  /**
   * Removes the given <code>taskId</code> from all entry lists.
   * @param taskId to remove
   */
  private void removeTaskId( GUID taskId )
  {
    // The caller, notify, holds the same lock as the index build in initialize.
    Iterator<Map.Entry<GUID, Set<GUID>>> iteratorJobs = qtsWithJob.entrySet().iterator();
    while( iteratorJobs.hasNext() )
    {
      Map.Entry<GUID,Set<GUID>> entry = iteratorJobs.next();
      Set<GUID> taskIds = entry.getValue();
      // The QuickTicket entry is removed only when this call actually took the task out and left
      // the set empty, so no empty sets stay in the maps.
      if( taskIds.remove( taskId ) && taskIds.isEmpty() )
      {
        // no other task was found with the qtId, remove
        iteratorJobs.remove();
      }
    }

    Iterator<Map.Entry<GUID, Set<GUID>>> iteratorActions = qtsWithAction.entrySet().iterator();
    while( iteratorActions.hasNext() )
    {
      Map.Entry<GUID, Set<GUID>> entry = iteratorActions.next();
      Set<GUID> taskIds = entry.getValue();
      if( taskIds.remove( taskId ) && taskIds.isEmpty() )
      {
        // no other task was found with the qtId, remove
        iteratorActions.remove();
      }
    }
  }

  @Override
  public void notify( TaskEvent event )
  {
    // Only these three event types can change which QuickTickets a task references. All others are
    // ignored.
    switch( event.getType() )
    {
      case ADDED:
      case MODIFIED:
      case REMOVED:
        // Every change is handled as remove-then-rescan. Dropping the task from all entries first
        // ensures that a QuickTicket id no longer referenced by the task's jobs or actions stops
        // listing it, and the rescan adds back the current references. If the definition cannot be
        // loaded anymore, the rescan adds nothing, so the task simply drops out.
        synchronized( this )
        {
          removeTaskId( event.getTaskID() );
          checkForQTTasks( event.getTaskID() );
        }
        break;
      default:
        break;
    }
  }
}
