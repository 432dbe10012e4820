package com.inet.helpdesk.core.reporting;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.search.command.SearchCommand;

import java.util.List;
import java.util.Map;

/**
 * Extension for the ticket datasource to extend the data.
 */
public interface TicketDataSourceConfigurationExtension
{
  /**
   * Check if the plugin does contain the key
   *
   * @param key the column name
   * @return true if this extension does know a column with these name
   */
  boolean canHandle( String key );

  /**
   * The value for a sertain column and a ticket
   *
   * @param ticket the ticket
   * @param column the column name
   * @return the data
   */
  Object getColumnData( TicketVO ticket, String column );

  /**
   * With these method the plugin can patch the avaialble colums. Please check the format for the infos.
   *
   * @param cols all allowed columns
   */
  void patchColumns( List<Map.Entry<String, HDReporting.ColumnInfoWithLabel>> cols );

  /**
   * With these method the plugin can patch the search command of the ticket data source.
   *
   * @param searchCommand searchcommand for this report with all condition
   */
  void patchSearchCommand( SearchCommand searchCommand );
}
