/*
 * Translates device import settings between the stored DeviceImportConfigInfo form and the
 * DeviceImportEntry form sent to the client, in both directions. convertToJsonModel reads a stored
 * configuration and rebuilds its column mapping from the field list of its device type.
 * convertDeviceImport flattens the client entry back into a map from field key to column. Both
 * directions rely on getDeviceFieldsByTypeId, which groups the editable asset fields by asset
 * type, and on getDeviceFieldDefinitions, which fixes the order of those fields. No state is kept
 * between calls, so every result is built from the asset type manager and the registered field
 * definitions at call time.
 */
package com.inet.helpdesk.plugins.dataimport.server.handler;

import com.inet.helpdesk.config.DeviceImportConfigInfo;
import com.inet.helpdesk.core.data.DataImportConnector;
import com.inet.helpdesk.core.model.dataimport.ConnectionEntry;
import com.inet.helpdesk.plugins.dataimport.server.data.DataImportEntry;
import com.inet.helpdesk.plugins.dataimport.server.data.DeviceImportEntry;
import com.inet.helpdesk.plugins.dataimport.server.data.DeviceType;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldWithDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.type.AssetTypeManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.type.AssetTypeVO;
import com.inet.http.ClientMessageException;
import com.inet.plugin.DynamicExtensionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Helper class for the conversion between the internal DeviceImportConfigInfo
 * and DeviceImportEntry as used by the client
 */
public class DeviceImportHelper
{
  /**
   * Builds the client view of one stored device import under the given name, which is passed in
   * and not read from the configuration.
   */
  protected static DeviceImportEntry convertToJsonModel( String name, DeviceImportConfigInfo dici )
  {
    DeviceImportEntry deviceImportEntry = new DeviceImportEntry( name );
    deviceImportEntry.setId( dici.getUid() );

    // A connection is attached only when a non-empty name is stored; otherwise the entry has no
    // connection, and the ldap flag alone decides between the two connection types.
    if( dici.getConnectionName() != null && !dici.getConnectionName().isEmpty() )
    {
      DataImportConnector.ConnectionType type = dici.isLdap() ? DataImportConnector.ConnectionType.ldap : DataImportConnector.ConnectionType.database;
      deviceImportEntry.setConnection( new ConnectionEntry( type, dici.getConnectionName() ) );
    }

    deviceImportEntry.setSchedule( dici.getSchedule() );
    deviceImportEntry.setDeletePermission( dici.isDelete() );

    // If the stored type id no longer resolves to an asset type, the device type stays unset, but
    // the same id is still used to look up the mapping fields.
    AssetTypeVO assetType = AssetTypeManager.getInstance().get( dici.getGerTyp() );
    if( assetType != null )
    {
      deviceImportEntry.setDeviceType( new DeviceType( dici.getGerTyp(),
                                 assetType.getDisplayValue(),
                                 assetType.getSymbol() ) );
    }

    deviceImportEntry.setTable( dici.getImportSource() );
    deviceImportEntry.setUniqueKey( dici.getUniqueIdent() );

    deviceImportEntry.setTableRef( dici.isIndirekt() );
    deviceImportEntry.setIgnoreUser( dici.isIgnoreUser() );
    deviceImportEntry.setUsername( dici.getSelektionUserMain() );
    deviceImportEntry.setRefTable( dici.getIndirectUserReferenceObject() );
    deviceImportEntry.setRefAttr( dici.getIndirectUserKeyReference() );
    deviceImportEntry.setUserAttr( dici.getIndirectUsernameReference() );

    //now the mapping
    Map<String, String> userSelectedMapping = dici.getUserSelectedMapping();
    ArrayList<DataImportEntry.MappingEntry> mapping = new ArrayList<>();

    // A null stored mapping leaves the list empty; convertDeviceImport below always stores a
    // non-null map, possibly an empty one.
    if( userSelectedMapping == null )
    {
      //no mapping chosen by user - we need no mapping
    }
    else
    {
      Map<Integer, List<FieldDescription>> deviceFieldsByTypeId = getDeviceFieldsByTypeId();
      // Types without any visible editable field have no key in the map, so list is null and the
      // mapping stays empty.
      List<FieldDescription> list = deviceFieldsByTypeId.get( Integer.valueOf( dici.getGerTyp() ) );
      if( list != null )
      {
        for( FieldDescription field : list )
        {
          String fieldKey = field.getKey();
          String userColumn = null;
          // Each field of the type yields one entry in field order, mapped to its stored column or
          // to an empty string; stored keys that are not fields of the type are dropped, so fields
          // Name and IP with a stored map of Name to hostname give Name to hostname and IP to an
          // empty string.
          userColumn = userSelectedMapping.get( fieldKey );
          mapping.add( new DataImportEntry.MappingEntry( new FieldDescription( fieldKey, field.getDisplayName(), field.getType(), field.isMandatory() ),
                                         userColumn == null ? "" : userColumn ) );
        }
      }

    }
    deviceImportEntry.setMapping( mapping );
    return deviceImportEntry;
  }

  /**
   * Builds a new configuration from the client entry, the reverse of convertToJsonModel.
   */
  protected static DeviceImportConfigInfo convertDeviceImport( DeviceImportEntry data ) throws ClientMessageException
  {
    DeviceImportConfigInfo dici = new DeviceImportConfigInfo();
    ConnectionEntry connection = data.getConnection();
    String id = data.getId();
    // An entry new on the client has no id yet, so a random UUID is assigned here and stored with
    // the configuration.
    if( id == null )
    {
      id = UUID.randomUUID().toString();
    }
    dici.setUid( id );

    // An empty connection name is treated like no connection, leaving the name and the ldap flag
    // at their defaults.
    if( connection != null && !connection.getName().isEmpty() )
    {
      dici.setConnectionName( connection.getName() );
      dici.setLdap( connection.getConnectionType() == DataImportConnector.ConnectionType.ldap );
    }

    dici.setDelete( data.isDeletePermission() );
    DeviceType deviceType = data.getDeviceType();
    // Without a device type the type id keeps its default value.
    if( deviceType != null )
    {
      dici.setGerTyp( deviceType.getGerTypeId() );
    }

    dici.setImportSource( data.getTable() );

    dici.setIndirectUserKeyReference( data.getRefAttr() );
    dici.setIndirectUsernameReference( data.getUserAttr() );
    dici.setIndirectUserReferenceObject( data.getRefTable() );
    dici.setIndirekt( data.isTableRef() );
    dici.setIgnoreUser( data.isIgnoreUser() );

    dici.setSchedule( data.getSchedule() );

    // Keys are the field keys of the mapping entries; a repeated key keeps the last column, and a
    // null column is stored as an empty string, matching what convertToJsonModel produces for
    // unmapped fields.
    HashMap<String, String> selectionColumnsMap = new HashMap<String, String>();

    ArrayList<DataImportEntry.MappingEntry> mapping = data.getMapping();
    if( mapping != null )
    {
      for( DataImportEntry.MappingEntry mEntry : mapping )
      {
        selectionColumnsMap.put( mEntry.getDefinedColumn().getKey(), mEntry.getUserColumn() == null ? "" : mEntry.getUserColumn() );
      }
    }
    dici.setUserSelectedMapping( selectionColumnsMap );

    dici.setSelektionUserMain( data.getUsername() );

    dici.setUniqueIdent( data.getUniqueKey() );
    return dici;
  }

  /**
   * Returns all fields that can be edited for each type 
   * @return Key: deviceTypeId, Value: List of available fields for each deviceType
   */
  static Map<Integer, List<FieldDescription>> getDeviceFieldsByTypeId()
  {
    // Collects the editable fields visible in each asset type, keyed by type id; each list keeps
    // the order of getDeviceFieldDefinitions, because fields are visited in that order.
    List<AssetTypeVO> types = AssetTypeManager.getInstance().getAll( true );
    Map<Integer, List<FieldDescription>> deviceFieldsMapping = new HashMap<Integer, List<FieldDescription>>();

    List<AssetFieldDefinition> deviceFields = getDeviceFieldDefinitions();
    // Matching ignores case, so keys such as Owner or LICENSE are removed as well.
    deviceFields.removeIf( d -> {
      //remove the special fields - they are not editable in the importer
      return d.getFieldKey().equalsIgnoreCase( "type" )
             || d.getFieldKey().equalsIgnoreCase( "parent" ) ||
             d.getFieldKey().equalsIgnoreCase( "owner" ) ||
             d.getFieldKey().equalsIgnoreCase( "license" );
    } );
    
    for( AssetFieldDefinition fieldDefinition : deviceFields )
    {
      // Only fields that carry a display type definition are offered; any other field definition
      // is skipped for every type.
      if (fieldDefinition instanceof AssetFieldWithDefinition )
      {
        AssetFieldWithDefinition<?> fieldWithDefinition = (AssetFieldWithDefinition<?>)fieldDefinition;
        
        types.forEach( t -> {
          if( fieldDefinition.isVisibleInType(  t.getId()  ) )
          {
            String displayType = fieldWithDefinition.getDisplayType().toString();
            FieldDescription deviceFieldDescription = new FieldDescription( fieldWithDefinition.getKey(), fieldWithDefinition.getLabel(), displayType.toLowerCase(), fieldWithDefinition.isMandatory() );
            // The display type name is lower-cased for the client, and a type's list is created
            // when its first visible field arrives.
            deviceFieldsMapping.computeIfAbsent( t.getId(), ArrayList::new ).add( deviceFieldDescription );
          }
        } );
        
      }
    }  
    return deviceFieldsMapping;
  }

  /**
   * Returns the registered asset field definitions sorted in place by ascending priority, with
   * equal priorities ordered by label ignoring case, so priorities 5 Serial, 10 ip and 10 Name
   * come out in that order.
   */
  static List<AssetFieldDefinition> getDeviceFieldDefinitions()
  {
    List<AssetFieldDefinition> deviceFields = DynamicExtensionManager.getInstance().get( AssetFieldDefinition.class );
    deviceFields.sort( ( a, b) -> {
      int compare = Integer.compare( a.getPriority(), b.getPriority() );
      if(compare == 0)
      {
        compare = String.CASE_INSENSITIVE_ORDER.compare( a.getLabel(), b.getLabel() );
      }
      return compare;
    } );
    return deviceFields;
  }
}
