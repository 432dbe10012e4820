/*
 * Converts the old "onlymyresources" flag on task triggers, jobs and series into an explicit
 * resource filter with the value "OnlyMyResourcesDataEntryId". For each stored task, an element
 * whose flag parses as true gets this filter as its first filter when no first filter is set or
 * the first is "FilterTypeNone". Otherwise it is added as the second filter, combined with
 * "SecondFilterAnd". The flag is then removed and the task saved, so a later run finds no flag and
 * leaves the element as it is.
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
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class OnlyMyResourcesMigrationSetupStep extends AutoSetupStep {

  private static final String PROPERTY_ONLY_MY_RESOURCES = "onlymyresources";
  /**
   * Public identity of this step, returned by stepKey.
   */
  public static final StepKey KEY = new StepKey("OnlyMyResourcesMigrationSetupStep");


  @Override
  public StepKey stepKey() {
    return KEY;
  }

  @Override
  public String getStepDisplayName() {
    return HelpDeskTaskPlannerServerPlugin.MSG.getMsg("TaskPlanner.migratingOnlyMyResources");
  }


  @Override
  public boolean hasPendingTasks() {
    return true;
  }

  @Override
  protected void waitForVeto() {
   // wait for the user manager
    UserManagerWait.waitForUserManagerVeto(getStepExecutionProgressListener(), this);
  }

  @Override
  public void execute(EmptyStepConfig config, Map<String, String> stepSharedData) throws StepExecutionException {
    // Waits for the user manager before any task is read or changed.
    waitForVeto();

    TaskPlanner tp = TaskPlanner.getInstance();
    List<GUID> allTaskIDs = tp.getAllTaskIDs();
    allTaskIDs.forEach((GUID g) -> {
      TaskDefinition d = tp.getTaskDefinition(g);
      // Tasks whose definition cannot be loaded are skipped.
      if ( d == null) {
        return;
      }
      List<TriggerDefinition> triggers = d.getTriggers();
      triggers.forEach(t -> {
        // Boolean.valueOf is true only for "true" in any case; a missing or other value leaves the
        // trigger unchanged.
        if (Boolean.valueOf(t.getProperty(PROPERTY_ONLY_MY_RESOURCES))) {
          // An active first filter keeps its place, and the resource restriction is added as a
          // second, AND-combined condition.
          if (t.getProperty("FilterType") != null && !t.getProperty("FilterType").equals("FilterTypeNone")) {
            t.setProperty("Second.Resource", "OnlyMyResourcesDataEntryId");
            t.setProperty("SecondFilterAndOrNone", "SecondFilterAnd");
            t.setProperty("Second.FilterType", "FilterTypeResource");
          } else {
            t.setProperty("Resource", "OnlyMyResourcesDataEntryId");
            t.setProperty("FilterType", "FilterTypeResource");
          }
          // Removing the flag makes the conversion run once per element.
          t.removeProperty(PROPERTY_ONLY_MY_RESOURCES);
        }
      });

      List<JobDefinition> jobs = d.getJobs();
      jobs.forEach(j -> {
        // Jobs follow the same rule as triggers.
        if (Boolean.valueOf(j.getProperty(PROPERTY_ONLY_MY_RESOURCES))) {
          if (j.getProperty("FilterType") != null && !j.getProperty("FilterType").equals("FilterTypeNone")) {
            j.setProperty("Second.Resource", "OnlyMyResourcesDataEntryId");
            j.setProperty("SecondFilterAndOrNone", "SecondFilterAnd");
            j.setProperty("Second.FilterType", "FilterTypeResource");
          } else {
            j.setProperty("Resource", "OnlyMyResourcesDataEntryId");
            j.setProperty("FilterType", "FilterTypeResource");
          }
          j.removeProperty(PROPERTY_ONLY_MY_RESOURCES);
        }
      });
      SeriesDefinition series = d.getSeries();
      // The series is optional and is converted only when present and flagged.
      if (series != null && Boolean.valueOf(series.getProperty(PROPERTY_ONLY_MY_RESOURCES))) {
        if (series.getProperty("FilterType") != null && !series.getProperty("FilterType").equals("FilterTypeNone")) {
          series.setProperty("Second.Resource", "OnlyMyResourcesDataEntryId");
          series.setProperty("SecondFilterAndOrNone", "SecondFilterAnd");
          series.setProperty("Second.FilterType", "FilterTypeResource");
        } else {
          series.setProperty("Resource", "OnlyMyResourcesDataEntryId");
          series.setProperty("FilterType", "FilterTypeResource");
        }
        series.removeProperty(PROPERTY_ONLY_MY_RESOURCES);
      }

      // Each loaded task is saved, whether or not anything in it changed.
      tp.updateTask(g, d);
    });
  }

  @Override
  public SetupStepPriority getPriority() {
    return new SetupStepPriority(7642);
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage(EmptyStepConfig stepConfig) {
    return () -> {
      return HelpDeskTaskPlannerServerPlugin.MSG.getMsg("TaskPlanner.migratingOnlyMyResources.executionMessage");
    };
  }

  @Override
  public @Nullable Version getMigrationVersion() {
    return new Version("22.10");
  }
}
