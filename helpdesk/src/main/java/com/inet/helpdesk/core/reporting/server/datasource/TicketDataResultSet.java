package com.inet.helpdesk.core.reporting.server.datasource;

import com.inet.field.Field;
import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeBoolean;
import com.inet.field.fieldtypes.FieldTypeCurrency;
import com.inet.field.fieldtypes.FieldTypeDate;
import com.inet.field.fieldtypes.FieldTypeDouble;
import com.inet.field.fieldtypes.FieldTypeGUID;
import com.inet.field.fieldtypes.FieldTypeInteger;
import com.inet.field.fieldtypes.FieldTypeSelect_Int;
import com.inet.field.fieldtypes.FieldTypeSelect_String;
import com.inet.field.fieldtypes.FieldTypeString;
import com.inet.field.fieldtypes.FieldTypeTime;
import com.inet.helpdesk.core.reporting.TicketDataSourceConfigurationExtension;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.plugin.ServerPluginManager;
import com.inet.helpdesk.core.reporting.HDReporting;
import com.inet.report.database.SimpleResultSet;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Intended for internal use only.
 */
public class TicketDataResultSet extends SimpleResultSet
{

  /**
   * This is consumed once, so the result set can only be walked forward a single time.
   */
  private final Iterator<Integer> ids;

  /**
   * Set by next() and read by getObject. Calling getObject before a successful next() finds no
   * ticket.
   */
  protected TicketVO ticket;


  protected final List<Map.Entry<String, HDReporting.ColumnInfoWithLabel>> cols;

  private final List<@Nonnull TicketDataSourceConfigurationExtension> extensions;

  private final TicketDataSourceConfiguration datasource;

  private final String tableName;

  /**
   * Create a TicketDataResultSet for the TicketDataSource generating Data for multiple Tickets.
   *
   * @param tickets     Tickets to list.
   * @param datasource the datasource to resolve the fields
   * @param cols       column definitions of the columns to add
   * @param tableName table name
   */
  public TicketDataResultSet( Set<Integer> tickets,
                              TicketDataSourceConfiguration datasource,
                              String tableName,
                              List<Map.Entry<String, HDReporting.ColumnInfoWithLabel>> cols )
  {
    // Only entries whose column type is 3 become column names. getObject indexes the full cols
    // list, so the indexes only line up when every entry has that type.
    super( toColumNames( cols ) );
    this.cols = cols;
    this.ids = tickets.iterator();
    this.datasource = datasource;
    this.tableName = tableName;
    // Extensions are fetched once per result set and consulted in list order.
    this.extensions = ServerPluginManager.getInstance().get( TicketDataSourceConfigurationExtension.class );
  }

  private static String[] toColumNames( List<Map.Entry<String, HDReporting.ColumnInfoWithLabel>> cols )
  {
    ArrayList<String> columns = new ArrayList<>();
    cols.stream().filter( c->c.getValue().getColumnType() == 3 )
        .forEach( c->columns.add( c.getValue().getName() ) );
    return columns.toArray( new String[columns.size()] );
  }

  /**
   * Test is the type is correctly handled.
   *
   * @param fieldType the field type
   * @return true if this field type needs no special handling
   */
  private boolean isKnownType( FieldType<?> fieldType )
  {
    return fieldType instanceof FieldTypeDate
           || fieldType instanceof FieldTypeTime
           || fieldType instanceof FieldTypeGUID
           || fieldType instanceof FieldTypeCurrency
           || fieldType instanceof FieldTypeDouble
           || fieldType instanceof FieldTypeString
           || fieldType instanceof FieldTypeBoolean
           || fieldType instanceof FieldTypeSelect_String
           || fieldType instanceof FieldTypeSelect_Int
           || fieldType instanceof FieldTypeInteger;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean next() throws SQLException
  {
    //repeat until a valid ticketid is found
    while( ids.hasNext() )
    {
      Integer id = ids.next();
      ticket = TicketManager.getReader().getTicket( id );
      // Ids whose ticket the reader no longer returns are skipped instead of ending the iteration.
      if( ticket != null )
      {
        // An empty placeholder row lets super.next() advance the cursor. The values themselves
        // come from getObject, not from the row array.
        getAllRows().add( new Object[0] );
        return super.next();
      }
    }
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object getObject( int columnIndex ) throws SQLException
  {
    // Column indexes are 1-based, as in JDBC. For example, index 1 reads cols entry 0.
    Map.Entry<String, HDReporting.ColumnInfoWithLabel> col = cols.get( columnIndex - 1 );
    String key = col.getKey();
    switch ( key )
    {
      case ITicketDataSourceConfiguration.COLUMN_TICKET_OWNER_ID:
        return ticket.getOwnerID();
      case ITicketDataSourceConfiguration.COLUMN_TICKET_TEXT:
        // Both text columns load the initial step text separately, one lookup per column.
        ReaStepTextVO reaStepText = TicketManager.getReader().getReaStepText( ticket.getInitialReaStepID() );
        return reaStepText.getText();
      case ITicketDataSourceConfiguration.COLUMN_TICKET_TEXT_ISHTML:
        return TicketManager.getReader().getReaStepText( ticket.getInitialReaStepID() ).hasHtmlContent();
      case ITicketDataSourceConfiguration.COLUMN_TICKET_PRIO_VALUE:
        return ticket.getPriorityID();
      default:
        // The first extension that can handle the key wins. Extensions override field lookup but
        // not the four fixed columns above.
        for( TicketDataSourceConfigurationExtension ext : extensions )
        {
          if( ext.canHandle( key ) )
          {
            return ext.getColumnData( ticket, key );
          }
        }
        // The definition is only used on the display value paths below.
        TicketFieldDefinition def = Tickets.getFieldDefinitionByKey( key );
        Field<?> field = datasource.getFieldOrAttributeFromKey( key );
        Object value;
        if( field != null )
        {
          value = ticket.getFieldOrAttributeValue( field );

          // For the adhoc table the raw value is used unless the field shows a display value,
          // for other tables only known field types use the raw value.
          if( (tableName.equals( ITicketDataSourceConfiguration.SPROC_TICKETS_ADHOC )
              && !HDReporting.showDisplayValueForField( field ) ) ||
              (!tableName.equals( ITicketDataSourceConfiguration.SPROC_TICKETS_ADHOC )
                  && isKnownType( field.getFieldType() )) )
          {
            // Null raw values are returned as null without conversion.
            if( value != null )
            {
              value = HDReporting.convertFieldValueToReportingValue( value, field );
            }
          }
          else
          {
            // For other field types, or for adhoc fields shown by display value, the formatted
            // display value of the definition is returned.
            value = def.getDisplayValue( this.ticket );
          }
        }
        else
        {
          //The field does not exist, so it must be a ticket-info and data will be generated from the ticket
          // e.g. number of steps, open, replied...
          value = def.getDisplayValue( this.ticket );
        }
        return value;
    }
  }
}
