/*
 * Rewrites the "processFilter" property of each task's triggers and series, turning a ticket
 * process name into that process's GUID string. hasPendingTasks makes the step pending only when a
 * "ticketprocess" migration version is recorded and it is below 23.4. execute first waits for the
 * user manager veto. It then builds a name-to-id map from the current process list and walks every
 * task ID. Each definition is edited in place and then written back through updateTask.
 */
package com.inet.helpdesk.plugins.taskplanner.setupwizard;

import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.basicsteps.UserManagerWait;
import com.inet.shared.utils.Version;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Migration step to replace all process names within trigger properties and series definitions
 * with their associated ids
 */
public class ProcessTriggerAndSeriesMigrationToIdSetupStep extends AutoSetupStep
{

  public static final StepKey KEY = new StepKey( "TaskPlannerProcessToIdMigrationSetupStep" );

  /**
   * Creates a new instance
   */
  public ProcessTriggerAndSeriesMigrationToIdSetupStep()
  {
  }

  @Override
  public StepKey stepKey()
  {
    return KEY;
  }

  @Override
  public String getStepDisplayName()
  {
    return HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TaskPlanner.migratingProcessesToIds" );
  }

  @Override
  public boolean hasPendingTasks()
  {
    // A null version means no recorded "ticketprocess" migration, so the step is not pending. For
    // example, "23.3" is pending and "23.4" is not.
    Version version = getLastMigratedVersionOf( "ticketprocess" );

    return version != null && !version.isHigherOrEquals( new Version( "23.4" ) );
  }

  /**
   * try to veto this action as long as any user login should be disabled.
   *
   */
  protected void waitForVeto()
  {
    UserManagerWait.waitForUserManagerVeto( getStepExecutionProgressListener(), this );
  }

  @Override
  public void execute( EmptyStepConfig stepConfig, Map<String, String> map ) throws StepExecutionException
  {
    // Blocks until the user manager veto allows the step to go on, before any task or process data
    // is read.
    waitForVeto();
    TaskPlanner tp = getTaskPlanner();
    List<GUID> allTaskIDs = tp.getAllTaskIDs();
    TicketProcessManager ticketProcessManager = getTicketProcessManager();
    List<TicketProcess> processes = ticketProcessManager.getProcesses();
    Map<String, GUID> nameToId = new HashMap<>();
    // HashMap.put replaces existing entries, so if two processes share a name, the id of the later
    // one in the list wins.
    processes.forEach( p -> nameToId.put( p.getName(), p.getId() ) );

    allTaskIDs.forEach( g -> {
      TaskDefinition d = tp.getTaskDefinition( g );
      // A null definition is skipped, so that task is neither changed nor saved.
      if( d == null )
      {
        return;
      }
      List<TriggerDefinition> triggers = d.getTriggers();
      // The trigger definitions are changed in place on the definition's list. The changes only
      // persist through the updateTask call at the end of the loop body.
      triggers.forEach( t -> {
        String triggerFilter = t.getProperty( "processFilter" );
        if( triggerFilter != null ) //No change necessary if null
        {
          // The lookup is an exact, case-sensitive match on the stored string. An unknown name
          // yields null, and the property is then set to an empty string.
          GUID triggerProcessId = nameToId.get( triggerFilter );
          //remove process filter if we cant find the given name
          t.setProperty( "processFilter",
                         triggerProcessId == null ? "" : triggerProcessId.toString() );
        }
      } );
      SeriesDefinition series = d.getSeries();
      if( series != null )
      {
        // The series is optional, and a task without one still reaches updateTask.
        String seriesFilter = series.getProperty( "processFilter" );
        if( seriesFilter != null ) //No change necessary if null
        {
          GUID seriesProcessId = nameToId.get( seriesFilter );
          //remove process filter if we cant find the given name
          series.setProperty( "processFilter",
                              seriesProcessId == null ? "" : seriesProcessId.toString() );
        }
      }
      // Every task with a non-null definition is written back, even when none of its filters
      // changed.
      tp.updateTask( g, d );
    } );

  }

  protected TicketProcessManager getTicketProcessManager()
  {
    // Resolved through the plugin manager on each call, so execute fetches it only once per run.
    return ServerPluginManager.getInstance().getSingleInstance( TicketProcessManager.class );
  }

  protected TaskPlanner getTaskPlanner()
  {
    return TaskPlanner.getInstance();
  }

  @Override
  public SetupStepPriority getPriority()
  {
    return new SetupStepPriority( 7683 );
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig stepConfig )
  {
    return () -> HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TaskPlanner.migratingProcessesToIds.executionMessage" );
  }
}
