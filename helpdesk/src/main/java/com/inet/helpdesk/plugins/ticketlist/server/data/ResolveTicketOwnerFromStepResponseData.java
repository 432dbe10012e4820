package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * The data object for a response to ticket owner step resolving. The id and the optional data are used to initialize the owner selection field on the
 * call site of the rest api request.
 */

@JsonData
public class ResolveTicketOwnerFromStepResponseData
{

  private GUID existingUserId;

  private String existingUserDisplayName;

  private String existingUserEmail;

  /**
   * Create a new ResolveTicketOwnerFromStepResponseData object.
   */
  private ResolveTicketOwnerFromStepResponseData()
  {
    // Leaves all three fields null. This is the only constructor without arguments, and it is
    // private.
    super();
  }

  /**
   * Create a new ResolveTicketOwnerFromStepResponseData object.
   *
   * @param existingUserId the id of the user
   * @param existingUserDisplayName the display name of the user
   * @param existingUserEmail the email address of the user
   */
  public ResolveTicketOwnerFromStepResponseData( GUID existingUserId, String existingUserDisplayName, String existingUserEmail )
  {
    // No argument is checked; null values are stored as given.
    this.existingUserId = existingUserId;
    this.existingUserDisplayName = existingUserDisplayName;
    this.existingUserEmail = existingUserEmail;
  }

}
