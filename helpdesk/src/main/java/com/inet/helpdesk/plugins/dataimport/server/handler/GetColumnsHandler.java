/*
 * Answers a client request for the column or attribute names of a table or object reached through
 * a given connection. The connector reads them, optionally using a query syntax supplied by the
 * user, and the handler returns them sorted, together with flags for two special attributes.
 */
package com.inet.helpdesk.plugins.dataimport.server.handler;

import com.inet.helpdesk.core.data.DataImportConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.dataimport.server.data.ColumnsRequestData;
import com.inet.helpdesk.plugins.dataimport.server.data.ColumnsResponseData;

import java.util.ArrayList;
import java.util.Collections;

/**
 * This handler returns all columns and attributes of a given connection and a table/object.
 */
public class GetColumnsHandler extends AbstractDataImportHandler<ColumnsRequestData, ColumnsResponseData>
{
  public String getMethodName()
  {
    return "dataimport_getcolumns";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ColumnsResponseData invoke( DataImportConnector importConnector, ColumnsRequestData data ) throws ServerDataException
  {
    ColumnsResponseData response = new ColumnsResponseData();
    DataImportConnector.ColumnsOrAttributes coa = importConnector.getColumns( data.getConnection(), data.getTable(), data.isUseUserSyntax(),
                                                          data.getUserSyntax() );
    ArrayList<String> entries = coa.getColumnsOrAttributes();
    // Sorts the connector's list in place ignoring case, so Name and address come out as address,
    // Name.
    Collections.sort( entries, String.CASE_INSENSITIVE_ORDER );
    response.setColumnList( entries );
    // Tells the client whether a picture attribute and a hide-from-address-lists attribute were
    // found among the columns.
    response.setPictureAttribute( coa.containsPicturAttribute() );
    response.setHideFromAddressListsAttribute( coa.containsHideFromAddressListsAttribute() );
    return response;
  }
}
