package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.model.ticket.ReaStep;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.core.model.ticket.TicketPermissionsInfo;
import com.inet.helpdesk.shared.model.Field;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries the ticket, its history, its permissions, its version and the field config for one
 * ticket view.
 */
@JsonData
public class TicketDetailsResponseData
{

  /**
   * Written through setLoggedInUsers but read through getUsersInTicket. Both names refer to this
   * list.
   */
  private ArrayList<Integer> usersInTicket;

  private TicketPermissionsInfo permissions;

  private List<ReaStep> reaSteps;

  /**
   * Stays false unless setDisplaySupporterNames runs.
   */
  private boolean displaySupporterNames = false;

  private Ticket ticket;

  /**
   * Accessed through setTicketVersion and getTicketVersion. It stays 0 until set, unlike the -1
   * default in the request.
   */
  private int version;

  /**
   * There is no getter for this field. It is only ever set here.
   */
  private Field[] fieldConfig;

  /**
   * Set the usersInTicket
   * 
   * @param usersInTicket The list of users whichs names can be viewed or edited while editing the reasteps of this ticket
   */
  public void setLoggedInUsers( ArrayList<Integer> usersInTicket )
  {
    this.usersInTicket = usersInTicket;
  }

  /**
   * Set the permissions
   * 
   * @param permissions The TicketPermissionInfo for the ticket
   */
  public void setPermissions( TicketPermissionsInfo permissions )
  {
    this.permissions = permissions;
  }

  /**
   * Set the ticketHistory
   * 
   * @param reaSteps the ticketHistory
   */
  public void setReaSteps( List<ReaStep> reaSteps )
  {
    this.reaSteps = reaSteps;
  }

  /**
   * @return the TicketPermissionsInfo of the ticket
   */
  public TicketPermissionsInfo getPermissions()
  {
    return permissions;
  }

  /**
   * @return The history of the ticket
   */
  public List<ReaStep> getReaSteps()
  {
    return reaSteps;
  }

  /**
   * @return The list of user ids which the current user can modify/edit
   */
  public ArrayList<Integer> getUsersInTicket()
  {
    return usersInTicket;
  }

  /**
   * Set the displaySupporterNames
   * 
   * @param displaySupporterNames the displaySupporterNames to set
   */
  public void setDisplaySupporterNames( boolean displaySupporterNames )
  {
    this.displaySupporterNames = displaySupporterNames;
  }

  /**
   * @return return true if displaySupporterNames is set
   */
  public boolean isDisplaySupporterNames()
  {
    return displaySupporterNames;
  }

  /**
   * Set the data of the displayed ticket
   * 
   * @param ticket the ticket to display
   */
  public void setTicket( Ticket ticket )
  {
    this.ticket = ticket;
  }

  /**
   * Return the data of the displayed ticket
   * 
   * @return the data of the displayed ticket
   */
  public Ticket getTicket()
  {
    return ticket;
  }

  /**
   * Set the current version of the displayed ticket
   * 
   * @param version the current version of the displayed ticket
   */
  public void setTicketVersion( int version )
  {
    this.version = version;
  }

  /**
   * Returns the current version of the displayed ticket
   * 
   * @return the current version of the displayed ticket or 0 if not set
   */
  public int getTicketVersion()
  {
    return version;
  }

  /**
   * Set the field configurations
   * 
   * @param fieldConfig the field configurations
   */
  public void setFieldConfig( Field[] fieldConfig )
  {
    this.fieldConfig = fieldConfig;
  }
}
