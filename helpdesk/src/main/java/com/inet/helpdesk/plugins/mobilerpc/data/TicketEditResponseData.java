package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.helpdesk.core.model.ticket.Action;
import com.inet.helpdesk.core.model.ticket.TicketPermissionsInfo;

import java.util.ArrayList;

/**
 * The infos for the editing process sent to the client
 */
public class TicketEditResponseData extends AbstractRequestData
{

  /**
   * Set only by the constructor, since there are no setters.
   */
  private int lastTicketVersion;
  private ArrayList<Action> availableActions;
  private boolean effortMandatory;
  private TicketPermissionsInfo permissions;

  /**
   * Leaves the version 0, the references null and effortMandatory false.
   */
  private TicketEditResponseData()
  {
  }

  /**
   * Create a new instance
   */
  public TicketEditResponseData( int lastTicketVersion, ArrayList<Action> availableActions,
                                 boolean effortMandatory, TicketPermissionsInfo permissions )
  {
    this.lastTicketVersion = lastTicketVersion;
    this.availableActions = availableActions;
    this.effortMandatory = effortMandatory;
    this.permissions = permissions;
  }

  /**
   * @return the lastTicketVersion
   */
  public int getLastTicketVersion()
  {
    return lastTicketVersion;
  }

  /**
   * @return the availableActions
   */
  public ArrayList<Action> getAvailableActions()
  {
    return availableActions;
  }

  /**
   * @return the effortMandatory
   */
  public boolean isEffortMandatory()
  {
    return effortMandatory;
  }

  /**
   * @return the permissions
   */
  public TicketPermissionsInfo getPermissions()
  {
    return permissions;
  }
}
