/*
 * Carries what the client needs to compose an answer to a ticket: the ticket version, the
 * selectable senders with a preferred one, the To and CC recipients, a signature, whether effort
 * must be entered, and the ticket permissions. All values come in through the one public
 * constructor and are only read afterwards, since no setters exist. Lists and objects are kept by
 * reference, not copied.
 */
package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.model.ticket.TicketPermissionsInfo;
import com.inet.helpdesk.shared.model.user.User;

import java.util.ArrayList;

/**
 * The infos for the answering process sent to the client
 */
@JsonData
public class TicketAnswerResponseData
{

  private int lastTicketVersion;
  private ArrayList<User> senders;
  private User preferredSender;
  private ArrayList<User> receiversTo;
  private ArrayList<User> receiversCC;
  private String signature;
  private boolean effortMandatory;
  private TicketPermissionsInfo permissions;

  /**
   * Cannot be called from other classes. An instance made this way keeps every field at its
   * default of 0, false or null.
   */
  private TicketAnswerResponseData()
  {
  }

  /**
   * Create a new instance
   */
  public TicketAnswerResponseData( int lastTicketVersion, ArrayList<User> senders, User preferredSender,
                                   ArrayList<User> receiversTo, ArrayList<User> receiversCC, String signature,
                                   boolean effortMandatory, TicketPermissionsInfo permissions )
  {
    // No argument is checked, so null lists, users or signature are stored as given and later
    // returned as null.
    this.lastTicketVersion = lastTicketVersion;
    this.senders = senders;
    this.preferredSender = preferredSender;
    this.receiversTo = receiversTo;
    this.receiversCC = receiversCC;
    this.signature = signature;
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
   * @return the senders
   */
  public ArrayList<User> getSenders()
  {
    // Returns the stored list itself, so changes made by a caller are visible through this object.
    return senders;
  }

  /**
   * @return the preferredSender
   */
  public User getPreferredSender()
  {
    return preferredSender;
  }

  /**
   * @return the receiversTo
   */
  public ArrayList<User> getReceiversTo()
  {
    return receiversTo;
  }

  /**
   * @return the receiversCC
   */
  public ArrayList<User> getReceiversCC()
  {
    return receiversCC;
  }

  /**
   * @return the signature
   */
  public String getSignature()
  {
    return signature;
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
