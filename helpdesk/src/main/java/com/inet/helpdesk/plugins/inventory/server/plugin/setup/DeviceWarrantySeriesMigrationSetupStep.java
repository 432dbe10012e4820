/*
 * Replaces each task-planner series of the warranty-end extension with a new series of the same
 * extension, in a between/before layout derived from the old alreadyExpired and warrantytime
 * properties. execute waits on the user manager, goes through all task IDs, skips IDs without a
 * definition, and saves only the tasks whose series was replaced. The new series gets only
 * whichField, beforeOrAfter, warrantytime, warrantytime2 and deviceTypeFilter, so any other old
 * property is dropped.
 */
package com.inet.helpdesk.plugins.inventory.server.plugin.setup;

import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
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

public class DeviceWarrantySeriesMigrationSetupStep extends AutoSetupStep
{

  public static final StepKey KEY = new StepKey( "DeviceWarrantyMigrationStep" );

  @Override
  public StepKey stepKey()
  {
    return KEY;
  }

  @Override
  public String getStepDisplayName()
  {
    return InventoryTaskPlannerMsg.MSG.getMsg( "DeviceWarrantyMigrationStep" );
  }

  @Nullable
  @Override
  public Version getMigrationVersion()
  {
    return new Version( "25.4.68" );
  }

  @Override
  public boolean hasPendingTasks()
  {
    // Always reports work; execute itself decides which tasks to rewrite.
    return true;
  }

  protected TaskPlanner getTaskPlanner()
  {
    return TaskPlanner.getInstance();
  }

  @Override
  public void execute( EmptyStepConfig stepConfig, Map<String, String> metaData ) throws StepExecutionException
  {
    UserManagerWait.waitForUserManagerVeto( getStepExecutionProgressListener(), this );
    TaskPlanner taskPlanner = getTaskPlanner();
    for( GUID taskID : taskPlanner.getAllTaskIDs() )
    {
      TaskDefinition taskDef = taskPlanner.getTaskDefinition( taskID );
      if( taskDef == null )
      {
        continue;
      }
      boolean updateDef = false;
      SeriesDefinition series = taskDef.getSeries();
      if( series != null )
      {
        if( "series.helpdesk.devicewarrantyendapproaching".equals( series.getExtensionName() ) )
        {

          var migratedSeries = new SeriesDefinition( "series.helpdesk.devicewarrantyendapproaching" );
          boolean includeExpired = true;
          String beforeOrAfter = "before";
          // Boolean.valueOf is true only for "true" in any letter case, so a missing or other
          // value selects the between form. Example: with alreadyExpired absent and warrantytime
          // 2week, the result is beforeOrAfter between, warrantytime atexecution and warrantytime2
          // 2week; with alreadyExpired "true", it is before, 2week and atexecution.
          if( !Boolean.valueOf( series.getProperty( "alreadyExpired" ) ) )
          {
            includeExpired = false;
            beforeOrAfter = "between";
          }
          // The boundary is always applied to the asset's warranty field.
          migratedSeries.setProperty( "whichField", AssetFields.FIELD_WARRANTY.getFieldKey() );
          migratedSeries.setProperty( "beforeOrAfter", beforeOrAfter );
          migratedSeries.setProperty( "warrantytime", includeExpired ? series.getProperty( "warrantytime" ) : "atexecution" );
          migratedSeries.setProperty( "warrantytime2", includeExpired ? "atexecution" : series.getProperty( "warrantytime" ) );
          // The device type filter is carried over as read from the old series.
          migratedSeries.setProperty( "deviceTypeFilter", series.getProperty( "deviceTypeFilter" ) );

          taskDef.setSeries( migratedSeries );

          updateDef = true;
        }
      }
      if( updateDef )
      {
        // Each matching task is written back; all other tasks are left untouched.
        taskPlanner.updateTask( taskID, taskDef );
      }
    }
  }

  @Override
  public SetupStepPriority getPriority()
  {
    return new SetupStepPriority( 5221 );
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig stepConfig )
  {
    return () -> InventoryTaskPlannerMsg.MSG.getMsg( "DeviceWarrantyMigrationStep" );
  }

}
