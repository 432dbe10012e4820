/*
 * Loads the entries of one data type in the end-user context and removes those that fail a
 * case-insensitive display-name filter. It then flattens the remaining tree depth first, recording
 * each entry's nesting level, and returns one page of it. The page runs from currentSize up to
 * currentSize plus chunkSize and is sent along with the size of the whole filtered list.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.plugins.ticketlist.server.data.DataEntry;
import com.inet.helpdesk.plugins.ticketlist.server.data.DataRequestData;
import com.inet.helpdesk.plugins.ticketlist.server.data.DataResponseData;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.http.ClientMessageException;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;
import java.util.Iterator;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * A service that findes data types
 */
public class DataHandler extends AbstractTicketListHandler<DataRequestData, DataResponseData>
{

  @Override
  public String getMethodName()
  {
    return "web_ticketlist_getdata";
  }

  @Override
  protected DataResponseData handleRequest( HttpServletRequest request,
                                            HttpServletResponse response,
                                            DataRequestData info,
                                            UserAccount currentUser )
    throws ClientMessageException, ServerDataException
  {
    ServerPluginManager spm = ServerPluginManager.getInstance();
    ServerValuesConnector serverValuesConnector = spm.getSingleInstance( ServerValuesConnector.class );
    int dataType = info.getDataType();
    int chunkSize = info.getChunkSize();
    int currentSize = info.getCurrentSize();
    String filter = info.getFilter();
    ArrayList<Entry> data = serverValuesConnector.getData( ContextType.enduser, currentUser, dataType, false );
    // The filter edits the fetched lists in place, including the child lists of the entries.
    filterEntries( data, filter );

    ArrayList<DataEntry> result = new ArrayList<>();
    // The walk is pre-order, with each parent placed just before its descendants. For example,
    // Hardware with child Network becomes Hardware at level 0 followed by Network at level 1.
    convertToDataEntries( result, data, 0 );

    int totalCount = result.size();
    int fromIndex = currentSize;
    // For example, 25 entries with currentSize 20 and chunkSize 10 give a toIndex of min(30, 25) =
    // 25, so 5 entries are returned and totalCount is 25.
    int toIndex = Math.min( currentSize + chunkSize, result.size() );

    DataResponseData responseData = new DataResponseData();
    responseData.setResourceList( result.subList( fromIndex, toIndex ), totalCount );
    return responseData;
  }

  private void convertToDataEntries( ArrayList<DataEntry> result, ArrayList<Entry> data, int level )
  {
    for( Entry e : data )
    {
      DataEntry de = createDataEntry( e, level );
      result.add( de );
      ArrayList<Entry> children = e.getChildren();
      if( children != null && children.size() > 0 )
      {
        convertToDataEntries( result, children, level + 1 );
      }
    }
  }

  private DataEntry createDataEntry( Entry e, int level )
  {
    String value = getValue( e );
    String label = e.getDisplayName();
    // entries of type 4 share one icon, all others have an icon per value
    String icon = "../images/data/" + e.getTypeId() + "/" + ( e.getTypeId() == 4 ? "" : value );
    // For type 3 with value 7 the icon is ../images/data/3/7, while type 4 always gives
    // ../images/data/4/.
    return new DataEntry( value, label, icon, level );
  }

  private void filterEntries( ArrayList<Entry> data, String filter )
  {
    // A null or blank filter keeps every entry.
    if( filter == null || filter.trim().length() == 0 )
    {
      return;
    }
    filter = filter.trim().toLowerCase();
    Iterator<Entry> iterator = data.iterator();
    while( iterator.hasNext() )
    {
      Entry e = iterator.next();

      // An entry that matches is kept with all of its children, and its subtree is not filtered.
      if( matches( e, filter ) )
      {
        continue;
      }
      ArrayList<Entry> children = e.getChildren();
      if( children != null && children.size() > 0 )
      {
        // A non-matching entry stays only if some descendant survives the recursive filter. For
        // example, with the filter net, Hardware is kept because its child Network matches, and
        // its sibling Printer is removed.
        filterEntries( children, filter );
        if( children.size() > 0 )
        {
          continue;
        }
      }
      iterator.remove();
    }
  }

  private boolean matches( Entry e, String filter )
  {
    String displayName = e.getDisplayName();
    if( displayName != null )
    {
      displayName = displayName.toLowerCase();
      // This is a substring match against the filter, which the caller has already trimmed and
      // lower-cased. An entry with a null display name never matches.
      if( displayName.indexOf( filter ) >= 0 )
      {
        return true;
      }
    }
    return false;
  }

  private String getValue( Entry e )
  {

    // The string key is used when present. Otherwise the numeric id, converted to text, is used.
    String data = e.getStringKey();
    if( data != null )
    {
      return data;
    }
    // just in case that the getkey is not overwriten and every typeid containes only number as ID
    return String.valueOf( e.getId() );
  }

}
