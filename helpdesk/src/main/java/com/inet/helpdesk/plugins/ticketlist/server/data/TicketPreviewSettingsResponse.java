package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

/**
 * Data that contains as response the settings for new preview on ticket
 */
@JsonData
public class TicketPreviewSettingsResponse
{

  private PreviewSettings settings;

  /**
   * Constructor
   * 
   * @param settings individual setting of ticket preview
   */
  public TicketPreviewSettingsResponse( PreviewSettings settings )
  {
    // The value is stored as given. A null argument is neither checked nor replaced.
    this.settings = settings;
  }

}
