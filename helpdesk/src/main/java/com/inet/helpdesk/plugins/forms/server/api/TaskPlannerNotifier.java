package com.inet.helpdesk.plugins.forms.server.api;

import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Notifies the TaskPlanner about form log files
 */
public interface TaskPlannerNotifier
{
  /**
   * Notifies the TaskPlanner about form log files
   * @param ticketGuid     the ticketGuid
   * @param formValues     the formValues
   */
  void notifyTaskPlanner( @Nonnull GUID ticketGuid, @Nonnull Map<String, String> formValues );

  /**
   * Returns the singleton instance of the TaskPlannerNotifier
   * @return the singleton instance of the TaskPlannerNotifier
   */
  @Nullable
  static TaskPlannerNotifier getInstance()
  {
    // This is annotated @Nullable, so callers must check for null before calling
    // notifyTaskPlanner.
    return ServerPluginManager.getInstance().getSingleInstance( TaskPlannerNotifier.class );
  }
}
