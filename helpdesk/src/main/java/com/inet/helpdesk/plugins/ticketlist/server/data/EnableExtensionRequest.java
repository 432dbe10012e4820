package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

/**
 * Define the json request to enable an extension for tickets
 *
 */
@JsonData
public class EnableExtensionRequest
{
  private String extensionId;

  /**
   * Private, so only reflection-based JSON deserialization can create instances.
   */
  private EnableExtensionRequest()
  {
  }

  /**
   * @return the extensionId
   */
  public String getExtensionId()
  {
    return extensionId;
  }

}
