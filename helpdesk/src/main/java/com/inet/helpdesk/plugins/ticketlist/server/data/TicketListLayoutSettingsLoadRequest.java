package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

/**
 * Defines a request for load the TicketListLayoutDescription as data object on the server side for the given scope and view id.
 */
@JsonData
public class TicketListLayoutSettingsLoadRequest
{
  /**
   * The scope to read the layout settings from; together with viewId, it selects what is loaded.
   */
  private String layoutSettingsGroup;

  private String viewId;

  /**
   * Create a new TicketListLayoutSettingsLoadRequest object.
   */
  private TicketListLayoutSettingsLoadRequest()
  {
    // The only constructor. It is private, and both fields stay null.
    super();
  }

  /**
   * @return the scope of the settings
   */
  public String getLayoutSettingsGroup()
  {
    return this.layoutSettingsGroup;
  }

  /**
   * @return the id of the view to apply the loaded configuration to that state.
   */
  public String getViewId()
  {
    return this.viewId;
  }

}
