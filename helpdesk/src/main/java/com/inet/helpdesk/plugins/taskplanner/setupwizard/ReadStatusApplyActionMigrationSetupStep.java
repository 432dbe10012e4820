/*
 * Converts task result actions of type "result.applyactiontoticket" whose PROPERTY_ACTION_TO_APPLY
 * parses to ACTION_SET_READ or ACTION_SET_UNREAD. Each becomes a "result.setreadstatus" action
 * with "read" or "unread". execute waits for the user manager veto, then scans every task and
 * swaps each matching action for a newly built one. Only tasks where at least one action was
 * swapped are saved. hasPendingTasks always returns true, so deciding what needs migration happens
 * entirely inside execute.
 */
package com.inet.helpdesk.plugins.taskplanner.setupwizard;

import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.id.GUID;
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
import com.inet.taskplanner.server.api.action.ResultActionDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Migration step to convert tasks using result.applyactiontoticket with
 * the set read (947475) or set unread (947474) action
 * to the new result.setreadstatus extension.
 */
public class ReadStatusApplyActionMigrationSetupStep extends AutoSetupStep
{

  public static final StepKey KEY = new StepKey( "ReadStatusApplyActionMigration" );

  /**
   * These are compared with the integer parsed from the action property, and no other action id is
   * migrated.
   */
  private static final int ACTION_SET_UNREAD = 947474;
  private static final int ACTION_SET_READ = 947475;

  /**
   * Creates a new instance
   */
  public ReadStatusApplyActionMigrationSetupStep()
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
    return HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ReadStatusApplyActionMigration" );
  }

  @Override
  public @Nullable Version getMigrationVersion()
  {
    return new Version( "26.4.246" );
  }

  @Override
  public boolean hasPendingTasks()
  {
    // Returning true makes the wizard run execute, which then finds the matching actions itself.
    return true;
  }

  @Override
  public void execute( EmptyStepConfig stepConfig, Map<String, String> map ) throws StepExecutionException
  {
    waitForVeto();
    TaskPlanner taskPlanner = getTaskPlannerInstance();

    for( GUID taskID : taskPlanner.getAllTaskIDs() )
    {
      TaskDefinition taskDef = taskPlanner.getTaskDefinition( taskID );
      if( taskDef == null )
      {
        continue;
      }

      // Set once any action of this task is replaced, so unchanged tasks skip the updateTask call.
      boolean updated = false;
      // Iterate over a copy to avoid ConcurrentModificationException during iteration
      List<ResultActionDefinition> resultActions = new ArrayList<>( taskDef.getResultActions() );
      for( ResultActionDefinition def : resultActions )
      {
        if( !"result.applyactiontoticket".equals( def.getExtensionName() ) )
        {
          continue;
        }

        // The stored value is a string; missing or non-numeric values leave the action untouched.
        // For example, "947475" maps to "read", while "abc" or "12" is skipped.
        String actionToApply = def.getProperty( "PROPERTY_ACTION_TO_APPLY" );
        if( actionToApply == null )
        {
          continue;
        }

        int actionId;
        try
        {
          actionId = Integer.parseInt( actionToApply );
        }
        catch( NumberFormatException e )
        {
          continue;
        }

        String readStatus;
        if( actionId == ACTION_SET_READ )
        {
          readStatus = "read";
        }
        else if( actionId == ACTION_SET_UNREAD )
        {
          readStatus = "unread";
        }
        else
        {
          // Apply-action entries with any other action id stay as they are.
          continue;
        }

        // Create new result action definition of type result.setreadstatus
        ResultActionDefinition migratedDef = new ResultActionDefinition( "result.setreadstatus" );
        // The new action carries only the read status, the "Ticket ID" property and the execution
        // qualification. Any other property of the old definition is not copied.
        migratedDef.setProperty( "PROPERTY_READ_STATUS", readStatus );
        migratedDef.setProperty( "Ticket ID", def.getProperty( "Ticket ID" ) );
        migratedDef.setExecutionQualification( def.getExecutionQualification() );

        // Remove old action and add new one
        taskDef.removeResultAction( def );
        // Because the loop runs over the copy made before it started, the added action is not
        // visited again in this pass.
        taskDef.addResultAction( migratedDef );
        updated = true;
      }

      if( updated )
      {
        // Saving happens once per task, after all of its actions have been processed.
        taskPlanner.updateTask( taskID, taskDef );
      }
    }
  }

  @Override
  public SetupStepPriority getPriority()
  {
    return new SetupStepPriority( 5240 );
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig stepConfig )
  {
    return () -> HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ReadStatusApplyActionMigration.executionMessage" );
  }

  /**
   * try to veto this action as long as any user login should be disabled.
   */
  protected void waitForVeto()
  {
    // Kept as a protected method so a subclass can replace the blocking wait.
    UserManagerWait.waitForUserManagerVeto( getStepExecutionProgressListener(), this );
  }

  /**
   * @return the planner instance.
   */
  protected TaskPlanner getTaskPlannerInstance()
  {
    // Kept as a protected method so a subclass can supply a different planner.
    return TaskPlanner.getInstance();
  }
}
