package com.inet.helpdesk.plugins.ticketprocess.client.data;

import com.inet.annotations.JsonData;

import java.util.HashMap;

/**
 * Request to store the default settings in the process.
 *
 */
@JsonData
public class SaveDefaultSettingsRequest
{
  /**
   * Null when the request carries no defaultSettings. Callers must handle that case.
   */
  private HashMap<String, String> defaultSettings;

  @SuppressWarnings( "unused" )
  private SaveDefaultSettingsRequest()
  {
    // json constructor
  }

  /**
   * @return defaultSettings
   */
  public HashMap<String, String> getDefaultSettings()
  {
    return defaultSettings;
  }
}
