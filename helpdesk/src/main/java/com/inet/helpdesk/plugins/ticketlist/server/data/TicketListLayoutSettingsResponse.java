package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListColumnDescription;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListLayoutDescription;

import java.util.List;
import java.util.Map;

/**
 * The data object for the list of ticket list view layout.
 */
@JsonData
public class TicketListLayoutSettingsResponse
{

  /**
   * All four values are set once in the constructor and stored by reference.
   */
  private List<TicketListColumnDescription> availableColumns;

  private Map<String, TicketListLayoutDescription> layouts;

  private Map<String, TicketListLayoutDescription> defaultLayouts;

  /**
   * Stored as given; the constructor does not check it against the keys of layouts.
   */
  private String currentLayoutKey;

  /**
   * Create a new instance.
   * 
   * @param availableColumns the list of all available columns
   * @param layouts the current layouts for all views
   * @param defaultLayouts all default layouts
   * @param currentLayoutKey the current selected layout
   */
  public TicketListLayoutSettingsResponse( List<TicketListColumnDescription> availableColumns,
                                           Map<String, TicketListLayoutDescription> layouts,
                                           Map<String, TicketListLayoutDescription> defaultLayouts,
                                           String currentLayoutKey )
  {
    this.availableColumns = availableColumns;
    this.layouts = layouts;
    this.defaultLayouts = defaultLayouts;
    this.currentLayoutKey = currentLayoutKey;
  }

}
