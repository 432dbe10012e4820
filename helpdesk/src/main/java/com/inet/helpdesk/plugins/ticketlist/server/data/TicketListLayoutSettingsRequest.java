package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListLayoutDescription;

import java.util.Map;

/**
 * The response from the client for list layout settings.
 */
@JsonData
public class TicketListLayoutSettingsRequest
{
  private String selectedLayout;

  private Map<String, TicketListLayoutDescription> layouts;

  /**
   * Create empty instance
   */
  private TicketListLayoutSettingsRequest()
  {
    // Leaves both fields null; there are no defaults.
    super();
  }

  /**
   * The current selected layout.
   *
   * @return the selectedLayout
   */
  public String getSelectedLayout()
  {
    return selectedLayout;
  }

  /**
   * Get all layouts.
   *
   * @return the layouts
   */
  public Map<String, TicketListLayoutDescription> getLayouts()
  {
    return layouts;
  }

}
