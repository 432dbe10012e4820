/*
 * Provides a task planner action type, keyed livesupport.canbeprovided, whose only setting is an
 * "enabled" checkbox. getInformation describes the form shown to the user, getSummary turns the
 * saved "enabled" property into a localized line, and createInstanceFrom builds a
 * LiveSupportCanBeProvidedResultAction from that same property, which then writes it into the
 * configuration when the task runs. registerExtension has to be called with the plugin manager so
 * the task planner can find this factory.
 */
package com.inet.helpdesk.plugins.livesupport.server.taskplanner;

import com.inet.helpdesk.plugins.livesupport.LiveSupportServerPlugin;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionInfo;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.BooleanField;
import com.inet.taskplanner.server.api.field.LabelField;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class LiveSupportCanBeProvidedTaskPlannerActionFactory
  extends ResultActionFactory<LiveSupportCanBeProvidedResultAction>
{

  /**
   * Used as the factory key and the action info id, and by the task template definition to refer
   * to this action.
   */
  public static final String LIVESUPPORT_CAN_BE_PROVIDED = "livesupport.canbeprovided";

  public LiveSupportCanBeProvidedTaskPlannerActionFactory()
  {
    super(LIVESUPPORT_CAN_BE_PROVIDED);
  }

  public static void registerExtension( ServerPluginManager spm )
  {
    spm.register(ResultActionFactory.class, new LiveSupportCanBeProvidedTaskPlannerActionFactory());
  }

  @Override
  public List<ResultFlavor> getSupportedFlavors( ResultActionDefinition definition ) {
    // The action consumes no job results, so it supports only the NONE flavor.
    return Arrays.asList(ResultFlavor.NONE);
  }

  @Override
  public ResultActionInfo getInformation( @Nullable GUID taskID )
  {
    ResultActionInfo resultActionInfo = new ResultActionInfo(LIVESUPPORT_CAN_BE_PROVIDED,
      LiveSupportServerPlugin.MSG.getMsg("taskplanner.action.canprovidesupport.displayName"),
      LiveSupportServerPlugin.MSG.getMsg("taskplanner.action.canprovidesupport.description"),
      LiveSupportServerPlugin.class.getResource("structure/taskplanner_livesupport_32.png"),
      "taskplanner.action.livesupport.canbeprovided");
    resultActionInfo.getFields().add(new LabelField("info", "", LiveSupportServerPlugin.MSG.getMsg("taskplanner.action.canprovidesupport.information")));
    // The field key "enabled" must match the property read in getSummary and createInstanceFrom.
    resultActionInfo.getFields().add(new BooleanField("enabled", "", LiveSupportServerPlugin.MSG.getMsg("taskplanner.action.canprovidesupport.enabled")));
    return resultActionInfo;
  }

  /**
   * No checks are made: any value of "enabled" is accepted, because a missing or non-true value is
   * read as false.
   */
  @Override
  protected void validate( @Nonnull ResultActionDefinition definition, @Nullable GUID taskID )
    throws ValidationException
  { }

  @Override
  public SummaryInfo getSummary( @Nonnull ResultActionDefinition definition )
  {
    // Boolean.valueOf turns a missing property or any text other than "true" (ignoring case) into
    // false, so the message key ends in .true or .false; for example "TRUE" gives
    // taskplanner.action.summary.canprovidesupport.true.
    List<SummaryEntry> summaryEntries = Arrays.asList(
      new SummaryEntry(LiveSupportServerPlugin.MSG.getMsg("taskplanner.action.summary.canprovidesupport.headline"),
                       LiveSupportServerPlugin.MSG.getMsg("taskplanner.action.summary.canprovidesupport." + Boolean.valueOf(definition.getProperty("enabled"))))
    );
    return new SummaryInfo(summaryEntries);
  }

  @Override
  protected LiveSupportCanBeProvidedResultAction createInstanceFrom( @Nonnull ResultActionDefinition definition,
                                                                    @Nullable GUID taskID )
  {
    // Same parsing as the summary, so an unset checkbox yields an action that sets the flag to
    // false.
    return new LiveSupportCanBeProvidedResultAction(Boolean.valueOf( definition.getProperty("enabled")));
  }

}
