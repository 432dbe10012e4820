package com.inet.helpdesk.core.reporting.server.datasource;

import com.inet.classloader.I18nMessages;
import com.inet.field.Field;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.reporting.HDReporting;
import com.inet.helpdesk.core.reporting.server.dataview.DataViewConditions;
import com.inet.search.command.AndSearchExpression;

import java.util.Map;
import java.util.function.Function;

/**
 * Ticket reporting datasource constants.
 */
public interface ITicketDataSourceConfiguration
{
  /**
   * Key for Search-Phrase Parameter.
   */
  String PROMPT_TICKET_SEARCH_CONDITIONS = "TicketSearchPhrase";

  /**
   * stored procedure name parameter with ticketid filter.
   */
  String SPROC_TICKET_BY_ID = "TicketById";

  /**
   * stored procedure name to retrieve all tickets based on a search filter.
   */
  String SPROC_TICKETS_ADHOC = "TicketAdhoc";

  /**
   * stored procedure name for retrieval of all tickets.
   */
  String SPROC_TICKETS_ALL = "TicketsAll";

  /**
   * tickets column name for ticketowner id.
   */
  String COLUMN_TICKET_OWNER_ID = "ticketownerid";

  /**
   * tickets initial text
   */
  String COLUMN_TICKET_TEXT = "ticketText";

  /**
   * tickets initial text is html
   */
  String COLUMN_TICKET_TEXT_ISHTML = "ticketTextIsHtml";

  /**
   * tickets priority id value .
   */
  String COLUMN_TICKET_PRIO_VALUE = "priorityidValue";
  /**
   * Translation management.
   */
  I18nMessages MSG = new I18nMessages( "com.inet.helpdesk.plugins.reporting.server.i18n.Translations", ITicketDataSourceConfiguration.class );

  /**
   * Convert the search filter conditions into a AndSearchExpression.<br>
   * The filterconditions column names will be matched against the ticketAttribute and ticketFieldkeys.
   *
   * @param filter       {@link DataViewConditions} passed by report.view (DataView-Filter).
   * @param tableName    the query (SPROC) name that is to be filtered.
   * @param joinTokenInfo a map of join tokens e.g. "UserAdhoc" with the information needed for the join
   * @return a prefilled {@link AndSearchExpression} instance containg filter:column:, eq:=,value:ticketattributevalue
   *         or null.
   */
  static AndSearchExpression buildSearchPhraseForTicketTable( DataViewConditions filter, String tableName, Map<String, HDReporting.JoinTokenInfo> joinTokenInfo )
  {
    // Maps a filter column name to a searchable field. Ticket fields are checked before
    // attributes, so a key known to both resolves to the field. Null means the column cannot be
    // used as a search tag.
    Function<String, Field<?>> hasSearchtag = ( column ) -> {
      TicketField<Object> field = Tickets.getFieldByKey( column );
      if( field != null )
      {
        return field;
      }
      TicketAttribute<Object> att = Tickets.getAttributeByKey( column );
      if( att != null )
      {
        return att;
      }
      // The ticket id is only reached when neither lookup knows the key, and it is mapped to the
      // id attribute.
      if( "ticketid".equals( column ) )
      {
        return Tickets.ATTRIBUTE_TICKET_ID;
      }
      return null;
    };

    // Searches run against the ticket reader's search engine. The join token map lets conditions
    // on joined columns, such as user fields, be resolved. The result may be null.
    return HDReporting.buildSearchPhraseExpression( filter, tableName, hasSearchtag, TicketManager.getReader().getSearchEngine(), joinTokenInfo );
  }

}
