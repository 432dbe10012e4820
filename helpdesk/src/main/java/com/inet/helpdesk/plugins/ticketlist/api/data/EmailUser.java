package com.inet.helpdesk.plugins.ticketlist.api.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Contains data required to display an e-mail user.
 */
@JsonData
public class EmailUser
{
  private GUID id;

  private String displayName;

  private String firstLine;

  private String secondLine;

  private String email;

  @SuppressWarnings("unused")
  private EmailUser()
  {
    // needed for json output
  }

  public EmailUser( GUID id, String displayName, String firstLine, String secondLine, String email )
  {
    this.id = id;
    this.displayName = displayName;
    this.firstLine = firstLine;
    this.secondLine = secondLine;
    this.email = email;
  }

  /**
   * @return the email
   */
  public String getEmail()
  {
    return email;
  }

  /**
   * @return the displayName
   */
  public String getDisplayName()
  {
    return displayName;
  }

  /**
   * @return the id
   */
  public GUID getId()
  {
    return id;
  }
}
