package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.field.SelectOption;

/**
 * Define the json response for creating a new user
 *
 */
@JsonData
public class CreateNewUserResponseData
{

  /**
   * The new user is sent back in select-option form; there is no getter.
   */
  private SelectOption userentry;

  /**
   * @param userentry the new user option
   */
  public CreateNewUserResponseData( SelectOption userentry )
  {
    this.userentry = userentry;
  }
}
