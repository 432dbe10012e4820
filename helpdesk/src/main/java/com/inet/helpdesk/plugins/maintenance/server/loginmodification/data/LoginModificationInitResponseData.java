/*
 * JSON response holding the task definitions for the client; the init handler fills it through
 * setTasks before returning it.
 */
package com.inet.helpdesk.plugins.maintenance.server.loginmodification.data;

import com.inet.annotations.JsonData;

import java.util.List;

@JsonData
public class LoginModificationInitResponseData
{
  private List<LoginModificationTaskDefinition> taskDefinitions;

  /**
   * @param tasks to set
   */
  public void setTasks( List<LoginModificationTaskDefinition> tasks )
  {
    this.taskDefinitions = tasks;
  }

}
