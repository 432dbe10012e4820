package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListColumnDescription;

import java.util.List;
import java.util.Map;

/**
 * Class that contains all information over all ticket page layouts
 */
@JsonData
public class TicketPageLayoutSettingsResponse
{

  private List<TicketPageExtensionDescription> availableExtensions;

  /**
   * layouts and defaultLayouts are separate maps, so the same layout key may appear in both with
   * different descriptions.
   */
  private Map<String, TicketPageLayoutDescription> layouts;

  private Map<String, TicketPageLayoutDescription> defaultLayouts;

  /**
   * These are kept as two lists because a column offered for icons need not be offered for text,
   * and the reverse.
   */
  private List<TicketListColumnDescription> columnsWithIcon;

  private List<TicketListColumnDescription> columnsWithText;

  /**
   * fills the object
   * 
   * @param availableExtensions List of all available extensions as description
   * @param layouts Map with layout keys and the appropriate description where all possible layout
   *          configurations are included
   * @param defaultLayouts Map with default layout descriptions
   * @param columnsWithIcon possible columns where icons can be used
   * @param columnsWithText possible columns where text can be used
   */
  public TicketPageLayoutSettingsResponse( List<TicketPageExtensionDescription> availableExtensions,
                                           Map<String, TicketPageLayoutDescription> layouts,
                                           Map<String, TicketPageLayoutDescription> defaultLayouts,
                                           List<TicketListColumnDescription> columnsWithIcon,
                                           List<TicketListColumnDescription> columnsWithText )
  {
    // All five values are stored by reference without copies or null checks, so a null argument
    // stays null in the response.
    this.availableExtensions = availableExtensions;
    this.layouts = layouts;
    this.defaultLayouts = defaultLayouts;
    this.columnsWithIcon = columnsWithIcon;
    this.columnsWithText = columnsWithText;
  }

}
