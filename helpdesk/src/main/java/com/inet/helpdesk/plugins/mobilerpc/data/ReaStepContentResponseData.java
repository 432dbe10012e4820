package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.model.ticket.TicketPermissionsInfo;
import com.inet.helpdesk.shared.model.user.User;

import java.util.ArrayList;

/**
 * The data of ReaStep content
 */
@JsonData
public class ReaStepContentResponseData
{

  /**
   * the content of the ReaStep
   */
  private String reaStepContent;
  private TicketPermissionsInfo permissions;
  private ArrayList<User> otherLoggedInUsers;
  /**
   * All four fields are set only by the public constructor and have no setters.
   */
  private int lastTicketVersion;

  /**
   * Leaves the content and both references null and the version 0.
   */
  private ReaStepContentResponseData()
  {
  }

  /**
   * Create a new instance
   *
   * @param reaStepContent the content of the ReaStep
   * @param lastTicketVersion the last version of the ticket
   * @param otherLoggedInUsers other users logged in to the same ticket
   * @param permissions the permission
   */
  public ReaStepContentResponseData( String reaStepContent, int lastTicketVersion,
                                     ArrayList<User> otherLoggedInUsers, TicketPermissionsInfo permissions )
  {
    this.reaStepContent = reaStepContent;
    this.lastTicketVersion = lastTicketVersion;
    this.otherLoggedInUsers = otherLoggedInUsers;
    this.permissions = permissions;
  }

  /**
   * @return the content of the ReaStep
   */
  public String getReaStepContent()
  {
    return reaStepContent;
  }

  /**
   *
   * @return The last version number of the ticket
   */
  public int getLastTicketVersion()
  {
    return lastTicketVersion;
  }

  /**
   * Returns the list passed to the constructor, so changes to it also change this object.
   */
  public ArrayList<User> getOtherLoggedInUsers()
  {
    return otherLoggedInUsers;
  }

  /**
   * @return the permissions
   */
  public TicketPermissionsInfo getPermissions()
  {
    return permissions;
  }
}
