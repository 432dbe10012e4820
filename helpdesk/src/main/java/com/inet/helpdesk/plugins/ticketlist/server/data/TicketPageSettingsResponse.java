package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

/**
 * Data that contains as response the settings for new tab
 */
@JsonData
public class TicketPageSettingsResponse
{

  private PageSettings settings;

  /**
   * Constructor
   * 
   * @param settings individual setting of ticket page
   */
  public TicketPageSettingsResponse( PageSettings settings )
  {
    // The value is stored as given. A null argument is neither checked nor replaced.
    this.settings = settings;
  }

}
