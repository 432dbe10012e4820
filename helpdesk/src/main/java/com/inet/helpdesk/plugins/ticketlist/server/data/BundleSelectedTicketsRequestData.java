package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * Define the json request to check, whether the user has all permissions on selected tickets to bundle them
 *
 */
@JsonData
public class BundleSelectedTicketsRequestData
{
  /**
   * Boxed, so a missing master ticket id stays null rather than 0 and must be checked before
   * unboxing.
   */
  private Integer masterticketid;

  private List<Integer> slaveticketids;

  /**
   * No setters or constructor: every field is filled only by JSON deserialization.
   */
  private boolean checkpermissionsonly;

  /**
   * @return masterticketid
   */
  public Integer getMasterticketid()
  {
    return masterticketid;
  }

  /**
   * @return slaveticketids
   */
  public List<Integer> getSlaveticketids()
  {
    return slaveticketids;
  }

  /**
   * @return checkpermissionsonly
   */
  public boolean isCheckpermissionsonly()
  {
    return checkpermissionsonly;
  }

}
