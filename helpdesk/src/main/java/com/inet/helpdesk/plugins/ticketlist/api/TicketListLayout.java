package com.inet.helpdesk.plugins.ticketlist.api;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.ColumnDisplayType;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListColumnDescription;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListLayoutSpecificSettingsModel;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

@InternalApi
public interface TicketListLayout
{
  /**
   * The ticket preview is displayed next to the ticket list in the client
   */
  enum PreviewPosition {
    horizontal, vertical, fullscreen, nopreview // positioning of the preview frame
  }

  /**
   * Camel case key for the layout, used for settings identification. A-Z, a-z, _ and - are allowed.
   *
   * @return the key
   */
  String getKey();

  /**
   * The display name for the layout. This is shown in the settings and the layout selection.
   *
   * @return the name which is displayed for this layout
   */
  String getDisplayName();

  /**
   * Description of the layout. This is only shown in the layout selection.
   *
   * @return the description
   */
  String getDescription();

  /**
   * The maximum number of tickets that should be loaded when using virtual paging.
   * <p>
   * This is ignored when using any other paging mode.
   *
   * @return the block size for virtual paging
   */
  int getTicketListBlockSize();

  /**
   * URL of the template, that defines the ticket list html.
   * <p>
   * Each ticket has its own table row with the corresponding additional columns set in a corresponding additional
   * table element. The row on top denotes the "ticket" row. Use this for <ng-template> and other directives.
   *
   * @return the URL or null if no template is set
   */
  URL getLayoutTemplate();

  /**
   * URL of the template, that defines the html of the preview panel.
   *
   * @return the URL or null if no template is set
   */
  URL getPreviewTemplate();

  /**
   * The position of the preview frame within the client. Other positions then 'none' are allowed in the client
   * settings.
   *
   * @return the position of the preview frame
   */
  default PreviewPosition getDefaultPreviewPosition (){
    return PreviewPosition.horizontal;
  }

  /**
   * Maximum number of additional columns for the calculated width of the ticket list columns, doesn't limit the number
   * of chosen columns. Is used to calculate the minimum needed width of the ticket list columns if they are all
   * displayed, this is used for the client to decide between horizontal or vertical view and to set the widths of the
   * ticket list columns if space allows it.
   *
   * @return the number of additional columns
   */
  int getMaximumAdditionalColumnCount();

  /**
   * Location in the client to place the settings of the layout. Settings using this key appears in the client settings.
   *
   * Default is "list"
   *
   * @return the group key to place layout specific settings in the UI
   */
  default String getLayoutSettingsGroup (){
    return "list";
  }

  /**
   * The minimum number of additional columns for the calculated width of the ticket list columns. Default is 0.
   *
   * @return the minimum number of additional columns
   */
  default int getMinimumAdditionalColumnCount (){
    return 0;
  }

  /**
   * The maximum number of identifier columns the user is allowed to choose.
   * Identifier column are usually on the left side of the list and cannot be sorted. Default is 0.
   *
   * @return the maximum number of allowed identifier columns
   */
  default int getMaximumIdentifierColumnCount (){
    return 0;
  }

  /**
   * These are the column descriptions for the in the client adjustable columns, additionally to any chosen columns. Min
   * count of the returned list set to getMinimumAdditionalColumnCount(). For each item in the list the first unused
   * column (in order) will be change with the specified column type. So an empty list in this
   * function with minimumAdditionalColumnCount set to 0 means no default columns, set it to 1 to reserve one column
   * which cannot be removed by the user, but he can choose to show no column.
   *
   * @param allAvailableColumns all currently available columns
   * @param layoutSettings      The user settings with the selected columns by the user, the column order should be used as settings
   * @return the list of clones TicketListColumnDescription objects
   */
  @Nonnull
  List<TicketListColumnDescription> getAdditionalColumns( Map<String, TicketListColumnDescription> allAvailableColumns,
                                                          TicketListLayoutSpecificSettingsModel layoutSettings );

  /**
   * Columns which are fixed and cannot be changed by the user. The order in the list defines the column order in the
   * client
   *
   * @param allAvailableColumns all currently available columns
   * @param layoutSettings      The user settings with the selected columns by the user, the column order should be used as settings
   * @return a list of columns which should be visible. The user cannot change these columns.
   */
  @Nonnull
  default List<TicketListColumnDescription> getFixedColumns( Map<String, TicketListColumnDescription> allAvailableColumns,
                                                             TicketListLayoutSpecificSettingsModel layoutSettings )
  {
    return Collections.emptyList();
  }

  /**
   * Fixed ticket identifier columns, that are on top of the other cells of a ticket. Multiples of this column should
   * have different types and displays if a user selects multiple of these columns.
   *
   * @param allAvailableColumns all currently available columns
   * @param layoutSettings      The user settings with the selected columns by the user, the column order should be used as settings
   * @return a list of columns which should be visible. The user cannot change these columns.
   */
  @Nonnull
  default List<TicketListColumnDescription> getIdentifierColumns( Map<String, TicketListColumnDescription> allAvailableColumns,
                                                                  TicketListLayoutSpecificSettingsModel layoutSettings )
  {
    return Collections.emptyList();
  }
  /**
   * Adds a copy of the found ticket list column description to the layout columns
   *
   * @param layoutColumns     the layout columns to add the columns
   * @param columnDescription the column description to clone
   * @param customDisplayType the custom diplay type of the column description
   */
  default void cloneAndAddDescription( List<TicketListColumnDescription> layoutColumns, TicketListColumnDescription columnDescription,
                                       ColumnDisplayType customDisplayType )
  {
    if( columnDescription != null ){
      layoutColumns.add( columnDescription.clone( customDisplayType, null ) );
    }
  }
  /**
   * Adds a copy of the found ticket list column description to the layout columns
   *
   * @param layoutColumns the layout columns to add the columns
   * @param columnDescription the column description to clone
   */
  default void cloneAndAddDescription( List<TicketListColumnDescription> layoutColumns, TicketListColumnDescription columnDescription )
  {
    cloneAndAddDescription(layoutColumns, columnDescription, null);
  }
}
