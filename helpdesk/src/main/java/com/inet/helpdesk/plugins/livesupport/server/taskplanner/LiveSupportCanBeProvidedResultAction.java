/*
 * Task planner action that, when its task runs, writes the stored flag into the current
 * configuration under the live-support-can-be-provided key; the job results are not read.
 */
package com.inet.helpdesk.plugins.livesupport.server.taskplanner;

import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.plugins.livesupport.structure.LiveSupportConfigUtils;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.JobResultContainer;

import java.util.List;

public class LiveSupportCanBeProvidedResultAction extends ResultAction
{
  private Boolean enabled;

  public LiveSupportCanBeProvidedResultAction( Boolean enabled )
  {
    this.enabled = enabled;
  }

  @Override
  protected void handle( List<JobResultContainer> results ) throws TaskExecutionException
  {
    // The flag is stored as the string "true" or "false".
    ConfigurationManager.getInstance().getCurrent().put(LiveSupportConfigUtils.LIVE_SUPPORT_CAN_BE_PROVIDED, enabled.toString());
  }
}
