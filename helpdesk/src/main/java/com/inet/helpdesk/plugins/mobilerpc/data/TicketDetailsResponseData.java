package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.model.ticket.ReaStep;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.core.model.ticket.TicketPermissionsInfo;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.shared.model.user.User;

import java.util.ArrayList;
import java.util.List;

/**
 * The data of the ticket to load
 */
@JsonData
public class TicketDetailsResponseData
{

  /**
   * the ticket data to send
   */
  private Ticket ticket;
  private TicketPermissionsInfo permissions;
  private ArrayList<User> otherLoggedInUsers;
  /**
   * Typed as List instead of ArrayList, so any List the caller passes is kept as it is.
   */
  private List<ReaStep> reaSteps;
  private ArrayList<AttachmentDescription> attachments;

  /**
   * Leaves every field null.
   */
  private TicketDetailsResponseData()
  {
  }

  /**
   * Create a new instance
   *
   * @param ticket the ticket data
   * @param permissions permissions related to the ticket
   * @param otherLoggedInUsers other users logged in to the same ticket
   * @param reaSteps the list of ReaSteps to load
   * @param attachments the attachments of the ticket
   */
  public TicketDetailsResponseData( Ticket ticket, TicketPermissionsInfo permissions,
                                    ArrayList<User> otherLoggedInUsers, List<ReaStep> reaSteps,
                                    ArrayList<AttachmentDescription> attachments )
  {
    // The fields are assigned only here, since there are no setters. The getters return the
    // references that were passed in.
    this.ticket = ticket;
    this.permissions = permissions;
    this.otherLoggedInUsers = otherLoggedInUsers;
    this.reaSteps = reaSteps;
    this.attachments = attachments;
  }

  /**
   * @return the ticket
   */
  public Ticket getTicket()
  {
    return ticket;
  }
  
  /**
   * @return the permissions
   */
  public TicketPermissionsInfo getPermissions()
  {
    return permissions;
  }
  
  public ArrayList<User> getOtherLoggedInUsers()
  {
    return otherLoggedInUsers;
  }

  /**
   * @return the ReaSteps
   */
  public List<ReaStep> getReaSteps()
  {
    return reaSteps;
  }

  public ArrayList<AttachmentDescription> getAttachments() 
  {
    return attachments;
  }
}
