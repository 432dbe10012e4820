package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

import java.util.Map;

/**
 * Class that contains all information about a layout
 */
@JsonData
public class TicketPageLayoutSettingsRequest
{

  /**
   * With no setters and a private constructor, both getters return null unless the fields are
   * filled by some means other than a constructor call.
   */
  private String selectedLayout;

  private Map<String, TicketPageLayoutDescription> layouts;

  private TicketPageLayoutSettingsRequest()
  {
  }

  /**
   * @return the selectedLayout
   */
  public String getSelectedLayout()
  {
    return selectedLayout;
  }

  /**
   * @return the layouts
   */
  public Map<String, TicketPageLayoutDescription> getLayouts()
  {
    return layouts;
  }

}
