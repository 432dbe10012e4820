/*
 * Rewrites the first and second warranty boundary of every task-planner series of the warranty-end
 * extension checked in execute, splitting each boundary into a numeric amount, a unit and a
 * direction. execute waits on the user manager, then goes through all task IDs and skips IDs
 * without a definition. For each matching series it runs migrateBoundary on both boundaries,
 * changing the series in place, and saves the task only when something changed. Values already in
 * the new form are left as they are, so a repeated run writes nothing.
 */
package com.inet.helpdesk.plugins.inventory.server.plugin.setup;

import com.inet.helpdesk.plugins.inventory.server.taskplanner.i18n.InventoryTaskPlannerMsg;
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
import com.inet.taskplanner.server.api.series.SeriesDefinition;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * Migrates warranty boundary properties stored as <code>Yweek</code> and
 * <code>Yweekago</code> to the new decomposed form: a numeric timespan value,
 * a unit selector, and a direction selector.
 *
 */
public class DeviceWarrantyBoundaryMigrationSetupStep extends AutoSetupStep
{

  public static final StepKey KEY = new StepKey( "DeviceWarrantyBoundaryMigrationStep" );

  @Override
  public StepKey stepKey()
  {
    return KEY;
  }

  @Override
  public String getStepDisplayName()
  {
    return InventoryTaskPlannerMsg.MSG.getMsg( "DeviceWarrantyBoundaryMigrationStep" );
  }

  @Nullable
  @Override
  public Version getMigrationVersion()
  {
    return new Version( "26.10" );
  }

  @Override
  public boolean hasPendingTasks()
  {
    // Always reports work; whether a task actually changes is decided per series in execute.
    return true;
  }

  protected TaskPlanner getTaskPlanner()
  {
    return TaskPlanner.getInstance();
  }

  @Override
  public void execute( EmptyStepConfig stepConfig, Map<String, String> metaData ) throws StepExecutionException
  {
    // Called before the planner is read, so no task is read or written until this wait returns.
    UserManagerWait.waitForUserManagerVeto( getStepExecutionProgressListener(), this );
    TaskPlanner taskPlanner = getTaskPlanner();
    for( GUID taskID : taskPlanner.getAllTaskIDs() )
    {
      TaskDefinition taskDefinition = taskPlanner.getTaskDefinition( taskID );
      if( taskDefinition == null )
      {
        continue;
      }
      SeriesDefinition series = taskDefinition.getSeries();
      if( series != null && "series.helpdesk.devicewarrantyendapproaching".equals( series.getExtensionName() ) )
      {
        boolean changed = migrateBoundary( series, false );
        // Uses |= rather than || so the second boundary is migrated even when the first one
        // already changed.
        changed |= migrateBoundary( series, true );
        if( changed )
        {
          // The series was changed in place, so the task definition already holds the new
          // properties.
          taskPlanner.updateTask( taskID, taskDefinition );
        }
      }
    }
  }

  /**
   * Migrate a single warranty boundary property. Returns {@code true} when a
   * change was made.
   */
  private static boolean migrateBoundary( SeriesDefinition series, boolean second )
  {
    String amountKey = second ? "warrantytime2" : "warrantytime";
    String unitKey = second ? "warrantytime2Unit" : "warrantytimeUnit";
    String directionKey = second ? "warrantytime2Direction" : "warrantytimeDirection";

    String value = series.getProperty( amountKey );

    // "atexecution" → 1 day, direction at execution
    if( "atexecution".equals( value ) )
    {
      // The amount becomes 1 with unit day, so on a later run this value falls into the numeric
      // branch below and, with unit and direction filled, reports no change.
      series.setProperty( amountKey, "1" );
      series.setProperty( unitKey, "day" );
      series.setProperty( directionKey, "atExecution" );
      return true;
    }

    // OLD format: "1week", "2week", ..., "8week", "1weekago", ..., "8weekago"
    if( value != null && value.matches( "[1-8]week(ago)?" ) )
    {
      // String.matches needs the whole value to match, so only one digit from 1 to 8 is allowed:
      // "3weekago" gives amount 3, unit week and direction beforeExecution, "3week" gives
      // afterExecution, and "10week" matches no branch.
      series.setProperty( amountKey, value.substring( 0, 1 ) );
      series.setProperty( unitKey, "week" );
      series.setProperty( directionKey, value.endsWith( "ago" ) ? "beforeExecution" : "afterExecution" );
      return true;
    }

    // INTERMEDIATE format: numeric timespan value only - fill in missing unit/direction
    if( value != null && value.matches( "[1-9][0-9]*" ) )
    {
      // A positive number without a leading zero, such as "12", keeps its amount; only a blank
      // unit or direction is filled, with week and afterExecution, and the result is true only if
      // one of them was filled.
      boolean changed = false;
      if( isBlank( series.getProperty( unitKey ) ) )
      {
        series.setProperty( unitKey, "week" );
        changed = true;
      }
      if( isBlank( series.getProperty( directionKey ) ) )
      {
        series.setProperty( directionKey, "afterExecution" );
        changed = true;
      }
      return changed;
    }

    // Null, "0" and any other text are left unchanged.
    return false;
  }

  private static boolean isBlank( String value )
  {
    // A value of only whitespace counts as blank, the same as null.
    return value == null || value.isBlank();
  }

  @Override
  public SetupStepPriority getPriority()
  {
    return new SetupStepPriority( 5225 );
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig stepConfig )
  {
    return () -> InventoryTaskPlannerMsg.MSG.getMsg( "DeviceWarrantyBoundaryMigrationStep" );
  }

}
