/*
 * Describes the "asset" event log for the statistics view. The title comes from AssetEventLog's
 * message bundle. The column list is the inherited one, with the generic data column swapped for
 * an asset column that links each entry to the asset's inventory page.
 */
package com.inet.helpdesk.plugins.inventory.server.eventlog;

import com.inet.http.servlet.SessionStore;
import com.inet.lib.util.StringFunctions;
import com.inet.shared.statistics.api.table.TableData;
import com.inet.shared.statistics.eventlog.EventLogColumnDescription;
import com.inet.shared.statistics.eventlog.EventLogDescription;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Describe the Asset event log
 *
 */
public class AssetEventLogDescription extends EventLogDescription
{

  @Override
  public @Nonnull String getExtensionName()
  {
    return "asset";
  }

  @Override
  public @Nonnull String getTitle()
  {
    return AssetEventLog.MSG.getMsg( "eventlog.title" );
  }

  @Override
  protected @Nonnull List<EventLogColumnDescription> getColumns()
  {
    // Removes only the first column keyed as generic data. The break ends the index loop at once,
    // so the removal cannot cause an element to be skipped.
    List<EventLogColumnDescription> list = super.getColumns();
    for( int i = 0; i < list.size(); i++ )
    {
      EventLogColumnDescription col = list.get( i );
      if( "statistics.entry.eventlog.data".equals( col.getKey() ) )
      {
        list.remove( i );
        break;
      }
    }
    list.add( new EventLogColumnDescription( AssetEventLog.MSG, "eventlog.asset", 258, 7 )
    {
      @Override
      public TableData.TableCell getCellValue( String[] line, @Nonnull Map states )
      {
        // Index 6 of the log line holds the asset id and index 7 holds the display text. An empty
        // id gives a cell with no link. Otherwise the link is the root URL followed by
        // "inventory/asset/" and the id.
        String id = line[ 6 ];
        String link = StringFunctions.isEmpty( id ) ? null : SessionStore.getRootURL() + "inventory/asset/" + id;
        return new TableData.TableCell( id, line[ 7 ], link );
      }
    } );
    return list;
  }
}
