/*
 * Handles a client request to start one stored device or user import at once. The request id is
 * matched against the stored imports of the requested type, and the first match is started through
 * the import connector with the connection from the request. Nothing is returned to the client.
 */
package com.inet.helpdesk.plugins.dataimport.server.handler;

import com.inet.helpdesk.config.DeviceImportConfigInfo;
import com.inet.helpdesk.config.DeviceImportConfigInfoMap;
import com.inet.helpdesk.config.UserImportConfigInfo;
import com.inet.helpdesk.config.UserImportConfigInfoMap;
import com.inet.helpdesk.core.data.DataImportConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.model.dataimport.ConnectionEntry;
import com.inet.helpdesk.plugins.dataimport.HelpDeskDataImportPlugin;
import com.inet.helpdesk.plugins.dataimport.server.data.DataImportEntry;
import com.inet.helpdesk.plugins.dataimport.server.data.ExecuteRequestData;

import java.io.IOException;
import java.util.Map;

/**
 * Starts an immediate execution of a data import process.
 */
public class ExecuteImportHandler extends AbstractDataImportHandler<ExecuteRequestData, Void>
{
  public String getMethodName()
  {
    return "dataimport_executeimport";
  }

  @Override
  public Void invoke( DataImportConnector importConnector, ExecuteRequestData data ) throws IOException, ServerDataException
  {
    String id = data.getId();
    ConnectionEntry connEntry = data.getConnection();
    // Requests lacking an id or a connection are only logged and ignored, so the client receives
    // no error.
    if(id == null || id.isEmpty() || connEntry == null)
    {
      //broken request
      HelpDeskDataImportPlugin.LOGGER.warn( "No id or connection set. Import can not be started." );
      return null;
    }

    if(data.getType() == DataImportEntry.TYPE.DEVICE)
    {
      DeviceImportConfigInfoMap deviceImports = importConnector.getDeviceImports();
      for( Map.Entry<String, DeviceImportConfigInfo> entry : deviceImports.entrySet() )
      {
        String name = entry.getKey();
        String currentID = entry.getValue().getUid();
        // Imports stored without a uid are matched by a derived id made of the type name, a dot
        // and the configuration name, such as DEVICE.Printers for a configuration named Printers.
        if(currentID == null)
        {
          //have to generate UID based on display name
          currentID = DataImportEntry.TYPE.DEVICE.name() + "." + entry.getKey();
        }

        if( id.equals( currentID ) )
        {
          // Device imports are started with the configuration name, as are user imports below.
          importConnector.startDeviceImport( entry.getValue(), name, connEntry );
          // Only the first matching import is started; if none matches, the request ends without
          // starting or reporting anything.
          break;
        }
      }
    }
    else if(data.getType() == DataImportEntry.TYPE.USER)
    {
      UserImportConfigInfoMap userImports = importConnector.getUserImports();
      for( Map.Entry<String, UserImportConfigInfo> entry : userImports.entrySet() )
      {
        String currentID = entry.getValue().getUid();
        if(currentID == null)
        {
          //have to generate UID based on display name
          currentID = DataImportEntry.TYPE.USER.name() + "." + entry.getKey();
        }
        if( id.equals( currentID ) )
        {
          importConnector.startUserImport( entry.getValue(), entry.getKey(), connEntry );
          break;
        }
      }
    }
    // A type other than DEVICE or USER also ends here without any action.
    return null;
  }
}
