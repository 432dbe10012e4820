package com.inet.helpdesk.plugins.ticketlist.api.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Used to identify an user or the displayed name of an none user.
 */
@JsonData
public class UserIdentifier
{

  /**
   * Use the string representation as user id.
   */
  private String id;

  /**
   * The display name of the user.
   */
  private String displayName;

  private String emailAdress;

  public UserIdentifier( GUID id, String displayName )
  {
    this.id = id.toString();
    this.displayName = displayName;
  }

  public UserIdentifier( String displayName, String emailAdress )
  {
    this.displayName = displayName;
    this.emailAdress = emailAdress;
  }

  /**
   * @return the displayName
   */
  public String getDisplayName()
  {
    return displayName;
  }

  /**
   * @return the emailAdress
   */
  public String getEmailAdress()
  {
    return emailAdress;
  }
}
