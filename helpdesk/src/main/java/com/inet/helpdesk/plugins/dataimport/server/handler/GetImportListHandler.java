/*
 * Builds the data import page for the current configuration: its name and scope, all stored device
 * and user imports with their jobs, the field keys each kind of import can map, and the available
 * connections. While server initialization holds a veto, only the configuration data and the veto
 * message are returned. Device parts are produced only under the inventory plugin guard. User
 * imports without the newer field mapping get one before conversion, and user mapping keys are
 * sent only on the initial request.
 */
package com.inet.helpdesk.plugins.dataimport.server.handler;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.config.DeviceImportConfigInfo;
import com.inet.helpdesk.config.DeviceImportConfigInfoMap;
import com.inet.helpdesk.config.FieldMapping;
import com.inet.helpdesk.config.FieldMappingEntry;
import com.inet.helpdesk.config.UserImportConfigInfo;
import com.inet.helpdesk.config.UserImportConfigInfoMap;
import com.inet.helpdesk.core.data.DataImportConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerInitializerStatus;
import com.inet.helpdesk.core.model.dataimport.ConnectionEntry;
import com.inet.helpdesk.plugins.dataimport.HelpDeskDataImportPlugin;
import com.inet.helpdesk.plugins.dataimport.server.data.DataImportEntry;
import com.inet.helpdesk.plugins.dataimport.server.data.DataImportListRequestData;
import com.inet.helpdesk.plugins.dataimport.server.data.DataImportListResponseData;
import com.inet.helpdesk.plugins.dataimport.server.data.DeviceImportEntry;
import com.inet.helpdesk.plugins.dataimport.server.data.UserImportEntry;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.usersandgroups.HDFieldLocator;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.Executable;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.veto.VetoStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Sends the entire list of defined data imports of a configuration.
 */
public class GetImportListHandler extends AbstractDataImportHandler<DataImportListRequestData, DataImportListResponseData>
{
  public String getMethodName()
  {
    return "dataimport_getimportlist";
  }

  @Override
  public DataImportListResponseData invoke( final DataImportConnector importConnector, final DataImportListRequestData data ) throws IOException,
                                                                                               ServerDataException
  {

    ServerPluginManager spm = ServerPluginManager.getInstance();

    final DataImportListResponseData response = new DataImportListResponseData();

    // The configuration name and scope are set before the veto check, so the client receives them
    // even during initialization.
    Configuration current = ConfigurationManager.getInstance().getCurrent();

    response.setCurrentConfigName( current.getName() );
    response.setCurrentConfigScope( current.getScope() );

    ServerInitializerStatus ssStatus = spm.getSingleInstance( ServerInitializerStatus.class );
    VetoStatus currentVeto = ssStatus.getCurrentVeto();

    // While a veto is active, the response carries no import list, no mapping keys and no
    // connections.
    if( currentVeto != null )
    {
      String initializingMessage = currentVeto.getMessage();
      //no list of imports to be send - so we return the message
      response.setServerInitializingMessage( initializingMessage );
      return response;
    }

    // Device and user imports collect in this single list, which the device block fills from
    // inside the plugin callback.
    final ArrayList<DataImportEntry> entries = new ArrayList<DataImportEntry>();

    // Device imports are read only through runIfPluginLoaded for the inventory plugin, as their
    // conversion relies on inventory asset types and fields.
    spm.runIfPluginLoaded( "inventory", () -> new Executable()
    {
      @Override
      public void execute()
      {
        try
        {
          DeviceImportConfigInfoMap deviceImportConfigInfoMap = importConnector.getDeviceImports();
          for( Map.Entry<String, DeviceImportConfigInfo> entry : deviceImportConfigInfoMap.entrySet() )
          {
            //iterate over all entries
            String name = entry.getKey();
            DeviceImportConfigInfo dici = entry.getValue();
            DeviceImportEntry deviceImportEntry = DeviceImportHelper.convertToJsonModel( name, dici );
            deviceImportEntry.setJobs( importConnector.getJobs( dici.getUid() ) );
            entries.add( deviceImportEntry );
          }
        }
        catch(RuntimeException e)
        {
          // Any runtime failure while reading or converting device imports becomes a
          // ClientMessageException with a localized message and aborts the whole request.
          throw new ClientMessageException( HelpDeskDataImportPlugin.MSG.getMsg( "deviceimport.cantgetdevices" ), e );
        }
      }
    } );

    UserImportConfigInfoMap userImportConfigInfoMap = importConnector.getUserImports();
    for( Map.Entry<String, UserImportConfigInfo> entry : userImportConfigInfoMap.entrySet() )
    {
      //iterate over all entries
      String name = entry.getKey();
      UserImportConfigInfo uici = entry.getValue();

      if( uici.getFieldMapping() == null ) //this is a migration case. The new fieldMapping is not defined yet.
      {
        // a stored import holds its mapping by user fields, an old one its selection list
        ArrayList<FieldMappingEntry> fmeList = uici.getSelektionList() == null ? toPageMapping( uici ) : FieldMapping.createFieldList( uici.getSelektionList() );
        uici.setFieldMapping( fmeList );
      }
      UserImportEntry userImportEntry = convertToJsonModel( name, uici );
      userImportEntry.setJobs( importConnector.getJobs( uici.getUid() ) );
      entries.add( userImportEntry );
    }

    // Sorts by the natural ordering of DataImportEntry, so device and user imports end up mixed in
    // one sorted list.
    Collections.sort( entries );

    response.setDataImportList( entries );

    //now for the keys of the mapping for device import
    spm.runIfPluginLoaded( "inventory", () -> new Executable()
    {
      @Override
      public void execute()
      {
        // Field keys per device type id let the client build the mapping for whichever type is
        // chosen; they are sent on every request, unlike the user keys below.
        Map<Integer, List<FieldDescription>> deviceFieldsByTypeId = DeviceImportHelper.getDeviceFieldsByTypeId();
        response.setMappingKeysDevice( deviceFieldsByTypeId );
      }
    } );

    //for the user information we only send the information on the initial request - every other request modification of
    //the import schedules is done
    if( data.isInitialRequest() )
    {
      //now to the keys of the mapping
      ArrayList<LocalizedKey> mappingKeysUser = new ArrayList<LocalizedKey>();
      for( Field field : DataImportConnector.USER_IMPORT_FIELDS )
      {
        // Uses the label of the matching field when one is found; otherwise the raw key also
        // serves as its label.
        com.inet.field.Field apiField = HDFieldLocator.getFieldForOldDbField( field );
        if( apiField != null )
        {

          mappingKeysUser.add( new LocalizedKey( field.getKey(), apiField.getLabel() ) );
        }
        else
        {
          mappingKeysUser.add( new LocalizedKey( field.getKey(), field.getKey() ) );
        }
      }

      // The alternative login key is inserted at position 1, right after the first user field,
      // with a German label when the thread locale's language is de and an English label
      // otherwise.
      mappingKeysUser.add( 1, new LocalizedKey( "SecondUsername",
                                                "de".equals( ClientLocale.getThreadLocale().getLanguage() ) ? "Alternatives Login" : "Alternative login" ) );
      response.setMappingKeysUser( mappingKeysUser );
    }

    ArrayList<ConnectionEntry> connections = importConnector.getConnections();
    Collections.sort( connections, new Comparator<ConnectionEntry>()
    {
      @Override
      public int compare( ConnectionEntry o1, ConnectionEntry o2 )
      {
        // Groups connections by the declaration order of their connection type, then orders names
        // within a group ignoring case.
        int compare = o1.getConnectionType().ordinal() - o2.getConnectionType().ordinal();
        if( compare == 0 )
        {
          return String.CASE_INSENSITIVE_ORDER.compare( o1.getName(), o2.getName() );
        }
        return compare;
      }
    } );

    response.setConnectionList( connections );
    return response;
  }
}
