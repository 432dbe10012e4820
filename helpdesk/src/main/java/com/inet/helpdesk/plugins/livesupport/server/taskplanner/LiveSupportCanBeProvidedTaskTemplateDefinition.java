package com.inet.helpdesk.plugins.livesupport.server.taskplanner;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.livesupport.LiveSupportServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.template.TaskTemplateDefinition;
import com.inet.taskplanner.server.api.template.TaskTemplateDefinitionImpl;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.time.RepeatInterval;

import java.time.ZonedDateTime;
import java.util.Collections;

@JsonData
public class LiveSupportCanBeProvidedTaskTemplateDefinition
  extends TaskTemplateDefinitionImpl
{


  /**
   * One template exists per flag value. Its id, title key and description key all end in "true" or
   * "false".
   */
  private LiveSupportCanBeProvidedTaskTemplateDefinition( Boolean enabled )
  {
    super("livesupport.canBeProvided." + (enabled ? "true" : "false"),
          LiveSupportServerPlugin.MSG,
          "taskplanner.template.canBeProvided.title." + (enabled ? "true" : "false"),
          "taskplanner.template.canBeProvided.description." + (enabled ? "true" : "false"),
          getDescription(enabled),
          Collections.emptyList());
  }

  /**
   * @param enabled if live support is up from 9am - 5pm or down otherwise
   * @return the task-definition for the given time.
   */
  private static TaskDefinition getDescription(Boolean enabled) {
    // The task id is the same string as the template id.
    TaskDefinition task = new TaskDefinition("livesupport.canBeProvided." + (enabled ? "true" : "false"));
    TriggerDefinition trigger = new TriggerDefinition("trigger.time");
    trigger.setProperty("repeat.select", RepeatInterval.WORKDAYS.name());
    // Uses today in the server's default zone at 9:00 or 17:00. Seconds and smaller units are set
    // to zero, so the start is exactly on the hour.
    ZonedDateTime time = ZonedDateTime.now().withHour( enabled ? 9 : 17 ).withMinute(0).withSecond(0).withNano(0);
    // Epoch milliseconds as a string. The start day is set to the same instant.
    trigger.setProperty( "start.time", "" + time.toEpochSecond() * 1000 );
    trigger.setProperty( "start.day", "" + time.toEpochSecond() * 1000);
    task.addTrigger(trigger);
    ResultActionDefinition action = new ResultActionDefinition(LiveSupportCanBeProvidedTaskPlannerActionFactory.LIVESUPPORT_CAN_BE_PROVIDED);
    // Stored as "true" or "false", which createInstanceFrom parses back with Boolean.valueOf.
    action.getProperties().put("enabled", enabled.toString());
    task.addResultAction(action);
    return task;
  }

  /**
   * @param enabled if live support is up from 9am - 5pm or down otherwise
   */
  public static void registerExtension( ServerPluginManager spm, Boolean enabled )
  {
    spm.register(TaskTemplateDefinition.class, new LiveSupportCanBeProvidedTaskTemplateDefinition(enabled));
  }
}
