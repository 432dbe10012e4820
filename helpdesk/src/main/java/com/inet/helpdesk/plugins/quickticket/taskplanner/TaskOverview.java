/*
 * Holds a planner task's display data for JSON output, including identity, owner, activity,
 * execution times and access and error flags, filled only through setters.
 */
package com.inet.helpdesk.plugins.quickticket.taskplanner;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

@JsonData
public class TaskOverview
{
  private GUID taskID;
  private String name;

  private String description;
  private boolean active;
  private GUID ownerId;
  private String ownerDisplayName;
  private String nextExecution;
  /**
   * Stays null until a last execution is set.
   */
  private String lastExecution= null;

  /**
   * These flags default to false until set.
   */
  private boolean accessible;

  private boolean faulty;

  /**
   * Writes to the field taskID, so the setter name and field name differ.
   */
  public void setId( GUID taskId )
  {
    this.taskID = taskId;
  }

  public void setName( String name )
  {
    this.name = name;
  }

  public void setDescription( String description )
  {
    this.description = description;
  }

  public void setActive( boolean active )
  {
    this.active = active;
  }

  public void setOwnerId( GUID ownerId )
  {
    this.ownerId = ownerId;
  }

  public void setOwnerDisplayName( String ownerDisplayName )
  {
    this.ownerDisplayName = ownerDisplayName;
  }

  public void setNextExecution( String nextExecution )
  {
    this.nextExecution = nextExecution;
  }

  public void setLastExecution( String lastExecution )
  {
    this.lastExecution = lastExecution;
  }

  public void setAccessible( boolean accessible )
  {
    this.accessible = accessible;
  }

  public void setFaulty( boolean faulty )
  {
    this.faulty = faulty;
  }

}
