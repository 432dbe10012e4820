package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

import java.util.HashMap;

/**
 * Define the json request for creating a new user
 *
 */
@JsonData
public class CreateNewUserRequestData
{
  /**
   * Unlike most request classes here, this one has setters, so a request can also be built in
   * code.
   */
  private HashMap<String, String> fields;

  private String newLocationName;

  /**
   * @param fields the fields to set
   */
  public void setFields( HashMap<String, String> fields )
  {
    this.fields = fields;
  }

  /**
   * @param newLocationName the newLocationName to set
   */
  public void setNewLocationName( String newLocationName )
  {
    this.newLocationName = newLocationName;
  }

  /**
   * @return the newLocationName
   */
  public String getNewLocationName()
  {
    return newLocationName;
  }

  /**
   * @return the fields
   */
  public HashMap<String, String> getFields()
  {
    return fields;
  }
}
