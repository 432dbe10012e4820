package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

/**
 * Describes the permissions of a user.
 */
@JsonData
public class UserPermissions
{

  /**
   * Lets JSON deserialization create instances; code builds them through the two-argument
   * constructor.
   */
  private UserPermissions()
  {
    // only for json creation
  }

  /**
   * Create a new user permission object.
   * 
   * @param dispatcher true if the user is dispatcher.
   * @param member true if the user is in a resource group.
   */
  public UserPermissions( boolean dispatcher, boolean member )
  {
    this.dispatcher = dispatcher;
    this.resourceMember = member;
  }

  private boolean dispatcher;

  private boolean resourceMember;
}
