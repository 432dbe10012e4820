/*
 * Returns the table and object names available through the connection named in the request, sorted
 * for the client.
 */
package com.inet.helpdesk.plugins.dataimport.server.handler;

import com.inet.helpdesk.core.data.DataImportConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.dataimport.server.data.TableListRequestData;
import com.inet.helpdesk.plugins.dataimport.server.data.TableListResponseData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * This handler will lead to the client receiving all available table and object
 * names of a database specified by the given connection name.
 */
public class GetTablesHandler extends AbstractDataImportHandler<TableListRequestData, TableListResponseData>
{
  public String getMethodName()
  {
    return "dataimport_gettablelist";
  }

  @Override
  public TableListResponseData invoke( DataImportConnector importConnector, TableListRequestData data ) throws IOException,
                                                                                               ServerDataException
  {
    TableListResponseData response = new TableListResponseData();
    // The connector does the lookup; the handler only sorts the returned list in place ignoring
    // case, so Orders and assets come out as assets, Orders.
    ArrayList<String> tables = importConnector.getTables( data.getConnection() );
    Collections.sort( tables, String.CASE_INSENSITIVE_ORDER );
    response.setTables( tables );
    return response;
  }

}
