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
import com.inet.taskplanner.server.api.trigger.time.RepeatInterval;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * Migration step to set the task group for migrated QuickTickets.
 * Finds tasks with a time based trigger and the QuickTicket job that have no group
 * and sets the group to the localized QuickTicket group name.
 */
public class QuickTicketGroupMigrationStep extends AutoSetupStep
{
  public static final StepKey KEY = new StepKey( "QuickTicketGroupMigration" );
  private static final String GROUP_NAME_KEY = "taskplanner.migration.quickticket.groupname";
  private static final String MIGRATION_MARKER_PROPERTY = "quickticket.group.migrated";

  @Override
  public StepKey stepKey()
  {
    return KEY;
  }

  @Override
  public String getStepDisplayName()
  {
    return HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "QuickTicketGroupMigration" );
  }

  @Override
  public @Nullable Version getMigrationVersion()
  {
    return new Version( "26.4.100" );
  }

  @Override
  public boolean hasPendingTasks()
  {
    // Always return true to ensure execute() is called (it does proper migration detection)
    return true;
  }

  @Override
  public void execute( EmptyStepConfig emptyStepConfig, Map<String, String> metaData ) throws StepExecutionException
  {
    // Wait for user manager veto before executing
    UserManagerWait.waitForUserManagerVeto( getStepExecutionProgressListener(), this );

    // Resolved once before the loop, so every matched task receives the same group text.
    String groupName = HelpDeskTaskPlannerServerPlugin.MSG.getMsg( GROUP_NAME_KEY );
    TaskPlanner taskPlanner = TaskPlanner.getInstance();

    for( GUID taskID : taskPlanner.getAllTaskIDs() )
    {
      TaskDefinition taskDef = taskPlanner.getTaskDefinition( taskID );
      if( taskDef == null )
      {
        continue;
      }

      // Skip tasks that already have a group
      if( taskDef.getGroup() != null && !taskDef.getGroup().isEmpty() )
      {
        // This check is what makes repeated runs harmless: once a task has a group it is never
        // touched again, which lets hasPendingTasks always return true.
        continue;
      }

      // Check if this task was migrated from QuickTicket
      // This is identified by: time trigger + QuickTicket job
      if( !isQuickTicketMigratedTask( taskDef ) )
      {
        continue;
      }

      // Set the group
      taskDef.setGroup( groupName );
      // Only tasks without a group, with a repeating time trigger and with the QuickTicket job
      // reach this write.
      taskPlanner.updateTask( taskID, taskDef );
    }
  }

  /**
   * Checks if a task was likely migrated from QuickTicket.
   * Identifies tasks with:
   * - cron trigger OR time trigger with repeat != none
   * - quickticket.taskplanner.createfromquickticketjob extension
   * This combination indicates a migrated QuickTicket task.
   *
   * @param taskDef the task definition to check
   * @return true if task has the signature of a migrated QuickTicket task
   */
  private boolean isQuickTicketMigratedTask( TaskDefinition taskDef )
  {
    // Check for time-based trigger
    boolean hasTimeBasedTrigger = taskDef.getTriggers().stream()
        .anyMatch( trigger -> {
          // A single matching trigger is enough; a task with no triggers never matches.
          String extName = trigger.getExtensionName();
          // Check for cron trigger (always time-based)
          if( "trigger.cron".equals( extName ) )
          {
            return true;
          }
          // Check for time trigger with repeat != none
          if( "trigger.time".equals( extName ) )
          {
            // A time trigger without a repeat setting counts as a one-off run and does not match.
            String repeatSelect = trigger.getProperty( "repeat.select" );
            if( repeatSelect == null )
            {
              return false;
            }
            try
            {
              // valueOf needs the exact enum constant name; any other spelling throws and is
              // handled below as no match.
              RepeatInterval repeat = RepeatInterval.valueOf( repeatSelect );
              return repeat != RepeatInterval.NONE;
            }
            catch( IllegalArgumentException e )
            {
              // If we can't parse the repeat interval, we can't match it
              return false;
            }
          }
          // Trigger types other than cron and time never count as time based.
          return false;
        } );

    if( !hasTimeBasedTrigger )
    {
      return false;
    }

    // Check for the QuickTicket job
    String quickTicketJobExtensionName = "quickticket.taskplanner.createfromquickticketjob";
    // Checked only after a time based trigger was found; both conditions are required, and the job
    // name must match exactly.
    boolean hasQuickTicketJob = taskDef.getJobs().stream()
        .anyMatch( job -> quickTicketJobExtensionName.equals( job.getExtensionName() ) );

    return hasQuickTicketJob;
  }

  @Override
  public SetupStepPriority getPriority()
  {
    return new SetupStepPriority( 5230 );
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig emptyStepConfig )
  {
    return () -> HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "QuickTicketGroupMigration" );
  }
}
